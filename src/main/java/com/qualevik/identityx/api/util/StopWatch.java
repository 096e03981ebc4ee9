package com.qualevik.identityx.api.util;

import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.api.IXTracker;

/**
 *
 * @hide
 */
public class StopWatch
{
	private long startTime;

	public void start()
	{
		this.startTime = System.currentTimeMillis();
	}

	/**
	 * Elapsed time counts from the last start(); startTime is 0 if start() was never called.
	 */
	public void stop(String category, String action, String label)
	{
		//  Determine the amount of elapsed time
		long elapsed = System.currentTimeMillis() - this.startTime;

		// Timing goes to the tracker only when one exists; the debug line is always logged.
		IXTracker ixTracker = IXService.getInstance().getTracker();
		if(ixTracker != null)
			ixTracker.sendTiming(category, elapsed, action, label);

		Log.debug(category + ":" + action + ":" + label + ":Done: " + elapsed + "ms");
	}

}
