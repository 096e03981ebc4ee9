/*
 * Stand-in for the J2ME JSON API (org.json.me): JSONWriter with only the members the app calls
 * (IXCapabilities.toString). It builds the text as org.json.JSONObject/JSONArray values (org.json
 * does the quoting and writing) and writes it to the Writer when the outermost object or array
 * ends. Calls out of sequence (a value without its key, a mismatched end) throw the checked
 * org.json.me.JSONException, as in the J2ME API.
 */
package org.json.me;

import java.io.Writer;
import java.util.Stack;

public class JSONWriter {

    private final Writer writer;
    /** The open objects and arrays, innermost on top. */
    private final Stack stack = new Stack();
    /** The key given for the next value of the innermost object, or null. */
    private String key;
    private boolean done;

    public JSONWriter(Writer writer) {
        this.writer = writer;
    }

    public JSONWriter array() throws JSONException {
        return open(new org.json.JSONArray());
    }

    public JSONWriter endArray() throws JSONException {
        return close(false);
    }

    public JSONWriter endObject() throws JSONException {
        return close(true);
    }

    public JSONWriter key(String s) throws JSONException {
        if (s == null) {
            throw new JSONException("Null key.");
        }
        if (stack.isEmpty() || !(stack.peek() instanceof org.json.JSONObject) || key != null) {
            throw new JSONException("Misplaced key.");
        }
        key = s;
        return this;
    }

    public JSONWriter object() throws JSONException {
        return open(new org.json.JSONObject());
    }

    public JSONWriter value(boolean b) throws JSONException {
        return append(Boolean.valueOf(b));
    }

    public JSONWriter value(Object o) throws JSONException {
        return append(o);
    }

    private JSONWriter append(Object value) throws JSONException {
        if (stack.isEmpty()) {
            throw new JSONException("Value out of sequence.");
        }
        Object top = stack.peek();
        try {
            if (top instanceof org.json.JSONObject) {
                if (key == null) {
                    throw new JSONException("Missing key.");
                }
                ((org.json.JSONObject) top).put(key, value);
                key = null;
            } else {
                ((org.json.JSONArray) top).put(value);
            }
        } catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            throw new JSONException(e);
        }
        return this;
    }

    private JSONWriter open(Object container) throws JSONException {
        if (done) {
            throw new JSONException("Misplaced " + ((container instanceof org.json.JSONObject) ? "object." : "array."));
        }
        if (!stack.isEmpty()) {
            append(container);
        }
        stack.push(container);
        return this;
    }

    private JSONWriter close(boolean object) throws JSONException {
        if (stack.isEmpty() || key != null || ((stack.peek() instanceof org.json.JSONObject) != object)) {
            throw new JSONException(object ? "Misplaced endObject." : "Misplaced endArray.");
        }
        Object top = stack.pop();
        if (stack.isEmpty()) {
            done = true;
            try {
                writer.write(top.toString());
            } catch (Exception e) {
                throw new JSONException(e);
            }
        }
        return this;
    }
}
