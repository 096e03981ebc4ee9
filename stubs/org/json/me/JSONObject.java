/*
 * Stand-in for the J2ME JSON API (org.json.me): JSONObject with only the members the app calls.
 * It wraps an org.json.JSONObject, which does the parsing and writing (org.json:json, served;
 * under Robolectric the sandbox loads Android's org.json from android-all instead, so only calls
 * both have are used). As in the J2ME API, keys() gives an Enumeration, getString gives the
 * value's text, and the get* calls throw the checked org.json.me.JSONException.
 */
package org.json.me;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class JSONObject {

    private final org.json.JSONObject o;

    JSONObject(org.json.JSONObject o) {
        this.o = o;
    }

    public JSONObject(String source) throws JSONException {
        try {
            this.o = new org.json.JSONObject(source);
        } catch (Exception e) {
            throw new JSONException(e);
        }
    }

    static JSONObject wrap(org.json.JSONObject o) {
        return (o == null) ? null : new JSONObject(o);
    }

    public int getInt(String key) throws JSONException {
        try {
            return o.getInt(key);
        } catch (Exception e) {
            throw new JSONException(e);
        }
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        try {
            return new JSONArray(o.getJSONArray(key));
        } catch (Exception e) {
            throw new JSONException(e);
        }
    }

    public JSONObject getJSONObject(String key) throws JSONException {
        try {
            return new JSONObject(o.getJSONObject(key));
        } catch (Exception e) {
            throw new JSONException(e);
        }
    }

    public String getString(String key) throws JSONException {
        try {
            return o.get(key).toString();
        } catch (Exception e) {
            throw new JSONException(e);
        }
    }

    public boolean has(String key) {
        return o.has(key);
    }

    public Enumeration keys() {
        Vector v = new Vector();
        for (Iterator i = o.keys(); i.hasNext();) {
            v.addElement(i.next());
        }
        return v.elements();
    }

    public boolean optBoolean(String key) {
        return o.optBoolean(key);
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        return o.optBoolean(key, defaultValue);
    }

    public int optInt(String key) {
        return o.optInt(key);
    }

    public int optInt(String key, int defaultValue) {
        return o.optInt(key, defaultValue);
    }

    public JSONArray optJSONArray(String key) {
        return JSONArray.wrap(o.optJSONArray(key));
    }

    public JSONObject optJSONObject(String key) {
        return wrap(o.optJSONObject(key));
    }

    public String optString(String key) {
        return o.optString(key);
    }

    public String toString() {
        return o.toString();
    }
}
