package com.qualevik.identityx.api;

/**
 * An tracking interface.
 */
public interface IXTracker {

	/**
	 * Obtains the tracking application identifier.
	 * @return The identifier. 
	 */
	public String getApplicationId();

	/**
	 * Sends an event tracker update.
	 * @param category Category of the tracker.
	 * @param action Action of the tracker.
	 * @param label Label of the tracker.
	 * @param value Value of the tracker.
	 */
	public void sendEvent(String category, String action, String label, Long value);

	/**
	 * Sends an exception tracker update.
	 * @param description Description of an exception that has occurred.
	 * @param fatal True if exception is fatal.
	 */
	public void sendException(String description, boolean fatal);

	/**
	 * Sends a timing tracker update.
	 * @param category Category of the tracker.
	 * @param interval Interval.
	 * @param name Name of tracker.
	 * @param label Label of tracker.
	 */
	public void sendTiming(String category, long interval, String name, String label);

}
