/*
 * Stand-in for the J2ME JSON API (org.json.me): the checked JSONException its calls throw.
 * The parsing and writing are handed on to the served org.json library; the errors it raises
 * (a RuntimeException in org.json:json, a checked exception in Android's org.json, which the
 * Robolectric sandbox loads from android-all ahead of org.json:json) come out as this one.
 */
package org.json.me;

public class JSONException extends Exception {

    public JSONException(String message) {
        super(message);
    }

    JSONException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
