/*
 * On each broadcast it receives, runs a one-time settings migration that is guarded by a stored
 * boolean flag.
 */
package com.qualevik.vaultx.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualevik.Settings;

public class ApplicationInstallReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        Settings settings = new Settings(context);

        // The flag is set only after the trim, so the migration repeats until it has completed
        // once.
        if (!settings.getBoolean("application.V1.5.installed")) {

            // Trim the stored uid to 36 characters
            String uid = settings.getString("uid");
            if (uid.length() > 36) {
                settings.setString("uid", uid.substring(0, 36));
            }

            settings.setBoolean("application.V1.5.installed", true);

        }
    }
}
