package com.android.localnotifyservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * After a reboot, books the daily notification alarm again. It stays disabled until
 * AlarmReceiver.scheduleRepeat enables it.
 */
public class DeviceBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcasts are ignored. Only a completed boot books the alarm again, because
        // alarms do not survive a reboot.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            new AlarmReceiver().scheduleRepeat(context);
    }
}
