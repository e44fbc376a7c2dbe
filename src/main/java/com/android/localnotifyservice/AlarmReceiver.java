/*
 * A wakeful broadcast receiver: each alarm starts NotificationLocalService under a wake lock and
 * then re-arms a one-shot alarm one day ahead, so the alarm chains itself. scheduleRepeat calls
 * cancelRepeat first, and only if the "send_push" preference (default true) is set does it arm a
 * new RTC_WAKEUP alarm aimed at this same receiver and enable DeviceBootReceiver. cancelRepeat
 * cancels the alarm and disables that boot receiver. The alarmManager and alarmIntent fields are
 * shared by both methods.
 */
package com.android.localnotifyservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.vallenia.photomontage.utils.ErrorLogger;
import com.vallenia.photomontage.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AlarmReceiver extends WakefulBroadcastReceiver {

    /**
     * Filled either by scheduleRepeat or lazily by cancelRepeat, together with alarmIntent.
     */
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;

    private String logTag = getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The wake lock taken here is held until the service calls completeWakefulIntent on the
        // intent it receives.
        startWakefulService(context, new Intent(context, NotificationLocalService.class));
        scheduleRepeat(context);
    }

    public void scheduleRepeat(Context context) {
        String logtime=AppUtils.getString(context,"REPEAT_TIME","N/A");
        ErrorLogger.debug(logTag,"notification service previous repeated "+logtime);
        // Clears any pending alarm and disables the boot receiver, so when "send_push" is false
        // nothing stays scheduled.
        cancelRepeat(context);
        try {
            if (AppUtils.getBoolean(context, "send_push", true)) {
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent alarmrepIntent = new Intent(context, AlarmReceiver.class);
                // Request code 0 with the same target intent gives a PendingIntent that matches
                // the one cancelRepeat builds, so a later cancel finds this alarm.
                alarmIntent = PendingIntent.getBroadcast(context, 0, alarmrepIntent, 0);

                final long timeAfterOneDay = AppUtils.getTimeAfterDays(1);

                String logtime2= new SimpleDateFormat("dd/MM/yyyy hh:mm:ss.SSS aa", Locale.getDefault()).format(new Date(timeAfterOneDay));
                ErrorLogger.debug(logTag,"notification service is repeated "+logtime2);
                // Saved under REPEAT_TIME, which the next call reads and logs before rescheduling.
                AppUtils.putString(context,"REPEAT_TIME",logtime2);

                // set() fires once; the daily repeat comes only from onReceive calling
                // scheduleRepeat again.
                alarmManager.set(AlarmManager.RTC_WAKEUP, timeAfterOneDay, alarmIntent);
                ComponentName receiver = new ComponentName(context, DeviceBootReceiver.class);
                PackageManager pm = context.getPackageManager();
                pm.setComponentEnabledSetting(receiver,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so a failure here leaves no alarm armed.
            ErrorLogger.logException(e);
        }
    }

    public void cancelRepeat(Context context) {
        try {
            // On a fresh receiver instance the fields are null, so the matching PendingIntent is
            // rebuilt here before cancelling.
            if (alarmManager == null) {
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent alarmrepIntent = new Intent(context, AlarmReceiver.class);
                alarmIntent = PendingIntent.getBroadcast(context, 0, alarmrepIntent, 0);
            }

            if (alarmManager != null) {
                alarmManager.cancel(alarmIntent);
            }

            ComponentName receiver = new ComponentName(context, DeviceBootReceiver.class);
            PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

}
