/*
 * Checks the daily local notification. AlarmReceiver books one alarm a day ahead; when it fires,
 * it starts NotificationLocalService, which posts the notification. DeviceBootReceiver books the
 * alarm again after a reboot. Setting the "send_push" preference to false switches all this off:
 * no alarm is booked and the boot receiver component is disabled. There is no setup method, so the
 * first test expects the alarm to be booked before any call it makes.
 */
package com.vallenia.photomontage;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.android.localnotifyservice.AlarmReceiver;
import com.android.localnotifyservice.DeviceBootReceiver;
import com.android.localnotifyservice.NotificationLocalService;
import com.vallenia.photomontage.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import photomontage.bikephotoeditor.bikephotoframe.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Enabled state of the boot receiver component, as the package manager reports it.
     */
    private int bootReceiverState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, DeviceBootReceiver.class));
    }

    /**
     * Delivers the alarm: the receiver starts the service and books the next alarm.
     */
    private void fireAlarm() throws Exception {
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        // The receiver only starts the service. The test checks the service class, runs its intent
        // handling directly, then lets 200 ms of posted work run.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NotificationLocalService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(NotificationLocalService.class, service).create().handleIntent();
        AppRun.run(200);
    }

    @Test
    public void startBooksOneAlarmADayAheadAndFiringPostsTheNotification() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // A day is 86400000 ms; the trigger time must lie within a minute of now plus a day,
        // allowing for the time since booking.
        long inADay = System.currentTimeMillis() + 24 * 3600 * 1000L;
        assertTrue(Math.abs(alarm.triggerAtTime - inADay) < 60000);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());

        fireAlarm();
        assertEquals(1, shadowOf(notifications).size());
        Notification note = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), shadowOf(note).getContentTitle().toString());
        assertEquals(app.getString(R.string.default_notification_text), shadowOf(note).getContentText().toString());
        // Firing books the next alarm in place of the spent one, so the count stays at one.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void withPushOffNothingIsPostedOrBooked() throws Exception {
        // With push off, booking adds nothing and disables the boot receiver; a fired alarm then
        // posts nothing and books nothing.
        AppUtils.putBoolean(app, "send_push", false);
        new AlarmReceiver().scheduleRepeat(app);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
        fireAlarm();
        assertEquals(0, shadowOf(notifications).size());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void bootBooksTheAlarmAgain() {
        new AlarmReceiver().cancelRepeat(app);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        // A boot broadcast alone books a new alarm after the old one was cancelled.
        new DeviceBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(shadowOf(alarms).peekNextScheduledAlarm() != null);
    }
}
