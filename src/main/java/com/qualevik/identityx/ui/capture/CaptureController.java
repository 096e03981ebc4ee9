/*
 * Callbacks a capture step uses to advance the flow, leave it, or set the title.
 */
package com.qualevik.identityx.ui.capture;

public interface CaptureController {
	public void next();
	public void goHome();
	public void setTitle(String title);
}
