/*
 * Parses one colon-separated string of the form name:argument[:seconds[:optional]] into a command
 * code, its data, a time allowance in milliseconds and an optional flag. For say, display and
 * query the argument is kept as a String. For pause, repeat and play it is turned into an Integer.
 */
package com.qualevik.identityx.api;

import com.qualevik.identityx.api.util.Strings;

public class IXCommand {
    public static final int IX_CMD_NONE    = -1;
    public static final int IX_CMD_PAUSE    = 0;
    public static final int IX_CMD_SAY      = 1;
    public static final int IX_CMD_QUERY    = 2;
    public static final int IX_CMD_REPEAT   = 3;
    public static final int IX_CMD_DISPLAY  = 4;
    public static final int IX_CMD_PLAY     = 5;

    private int             command         = IX_CMD_NONE;
    private Object          data            = null;
    private long            allowance       = 0;
    private boolean         optional        = false;

    public IXCommand(String cmdstr) {
        String[] components = Strings.split(cmdstr, ":");
        int  elements = components.length;

        // With fewer than two parts the command stays IX_CMD_NONE, with null data, zero allowance
        // and optional false.
        if (elements > 1) {
            if (elements > 2) {
                // Seconds become milliseconds and the cast truncates: "1.5" gives 1500 and
                // "0.0015" gives 1.
                allowance = (long)(Strings.doubleValue(components[2]) * 1000.0);
            }

            if (elements > 3) {
                optional = Strings.booleanValue(components[3]);
            }

            // Allowance and optional are set before the name is checked, so an unknown name still
            // keeps them but stays IX_CMD_NONE with null data.
            String cmd = components[0];

            if (cmd != null) {
                // Names match without regard to case, so "SAY:hello" gives IX_CMD_SAY.
                if ("say".equalsIgnoreCase(cmd)) {
                    command = IX_CMD_SAY;
                    data    = components[1];
                }
                else if ("display".equalsIgnoreCase(cmd)) {
                    command = IX_CMD_DISPLAY;
                    data    = components[1];
                }
                else if ("query".equalsIgnoreCase(cmd)) {
                    command = IX_CMD_QUERY;
                    data    = components[1];
                }
                else if ("pause".equalsIgnoreCase(cmd)) {
                    command = IX_CMD_PAUSE;
                    data    = new Integer(Strings.intValue(components[1]));
                }
                else if ("repeat".equalsIgnoreCase(cmd)) {
                    command = IX_CMD_REPEAT;
                    data    = new Integer(Strings.intValue(components[1]));
                }
                else if ("play".equalsIgnoreCase(cmd)) {
                    command = IX_CMD_PLAY;
                    data    = new Integer(Strings.intValue(components[1]));
                }
            }
        }
    }

    public long getAllowance() {
        return allowance;
    }

    public int getCommand() {
        return command;
    }

    public Object getData() {
        return data;
    }

    public boolean isOptional() {
        return optional;
    }

}
