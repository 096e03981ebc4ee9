/*
 * Stand-in for the J2ME JSON API (org.json.me): JSONArray with only the members the app calls.
 * It wraps an org.json.JSONArray (org.json:json, served; Android's org.json under Robolectric,
 * so only calls both have are used); getJSONObject throws the checked org.json.me.JSONException.
 */
package org.json.me;

public class JSONArray {

    private final org.json.JSONArray a;

    JSONArray(org.json.JSONArray a) {
        this.a = a;
    }

    static JSONArray wrap(org.json.JSONArray a) {
        return (a == null) ? null : new JSONArray(a);
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        try {
            return new JSONObject(a.getJSONObject(index));
        } catch (Exception e) {
            throw new JSONException(e);
        }
    }

    public int length() {
        return a.length();
    }

    public JSONObject optJSONObject(int index) {
        return JSONObject.wrap(a.optJSONObject(index));
    }

    public String optString(int index) {
        return a.optString(index);
    }
}
