/*
 * Stand-in for the PocketSphinx Java binding (edu.cmu.pocketsphinx): the decoder configuration,
 * with only the setters the app calls. No recognizer can be had here (the served binding has
 * another API and its native library does not run on the JVM), so this plain stand-in only keeps
 * the settings it is given.
 */
package edu.cmu.pocketsphinx;

import java.util.HashMap;
import java.util.Map;

public class Config {

    private final Map<String, Object> values = new HashMap<String, Object>();

    public Config() {
    }

    public void setString(String key, String value) {
        values.put(key, value);
    }

    public void setFloat(String key, double value) {
        values.put(key, Double.valueOf(value));
    }

    public void setInt(String key, int value) {
        values.put(key, Integer.valueOf(value));
    }

    public void setBoolean(String key, boolean value) {
        values.put(key, Boolean.valueOf(value));
    }
}
