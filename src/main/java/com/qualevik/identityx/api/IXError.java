/*
 * Pairs a numeric code with an optional message and looks up user-facing text for the code from
 * device resources. When no text is found it falls back to toString, which gives "42, text", or
 * "42" with no message.
 */
package com.qualevik.identityx.api;

import com.qualevik.identityx.api.platform.Device;

public class IXError {
    private int     code;
    private String  message;

    public IXError(int code) {
        this.code = code;
    }

    public IXError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static String getFriendlyMessage(int code) {
        return Device.getResourceString(code);
    }

    public int getCode() {
        return code;
    }

    public String getFriendlyMessage() {
        String msg = Device.getResourceString(code);

        return (msg != null) ? msg : toString();
    }

    public String getMessage() {
        return message;
    }

    public String toString() {
        return (message != null) ? code + ", " + message : String.valueOf(code);
    }

}
