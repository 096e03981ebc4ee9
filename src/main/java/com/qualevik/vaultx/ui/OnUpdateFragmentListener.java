/*
 * Callbacks a fragment receives from its host to update, refresh, finish authentication, or handle
 * dialog button actions.
 */
package com.qualevik.vaultx.ui;

public interface OnUpdateFragmentListener {

	public void onUpdate();

	public void onRefresh();

	public void onAuthenticationComplete(boolean verified, boolean sessionAuthentication,
			boolean reInitializeIXService);

	public void vaultUIUtilNegativeClick(int buttonAction);

	public void vaultUIUtilPositiveClick(int buttonAction);

}
