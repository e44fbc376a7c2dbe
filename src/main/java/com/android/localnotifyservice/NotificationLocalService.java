/*
 * An IntentService started by AlarmReceiver that first releases the receiver's wake lock and then,
 * if "send_push" is on, posts a notification with the app name and processed default text. The
 * posting runs through NotificationTask: its background step downloads a big picture only when an
 * image URL is given and the network is available, and onPostExecute builds and posts the
 * notification. After posting, it stores the current time under APP_NOTIFY_DATA_GENERATED. It then
 * posts stopRunnable on the handler created in onCreate, which stops the service after
 * delayMillis.
 */
package com.android.localnotifyservice;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.vallenia.photomontage.SplashActivity;
import com.vallenia.photomontage.utils.ErrorLogger;
import com.vallenia.photomontage.utils.AppUtils;
import com.vallenia.photomontage.utils.PlayStoreHelper;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import photomontage.bikephotoeditor.bikephotoframe.R;

@SuppressLint("DefaultLocale")
public class NotificationLocalService extends IntentService {

    private String tag = "NotificationLocalService";
    /**
     * Created in onCreate and used only to delay stopRunnable.
     */
    private Handler handler;
    /**
     * 5000 ms pass between posting the notification and stopping the service.
     */
    private int delayMillis = 5000;

    public NotificationLocalService() {
        super("SchedulingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ErrorLogger.debug(tag, "onHandleIntent() called...");

        try {
            // Done before any other work so the wake lock from startWakefulService is released
            // even if the notification step throws.
            AlarmReceiver.completeWakefulIntent(intent);

            // The preference defaults to true; when false, the service stops without posting
            // anything.
            if (AppUtils.getBoolean(getApplicationContext(), "send_push", true)) {
                AppUtils.setNotificationsEnabled(true, getApplicationContext());
                showNotification();
            } else {
                stopSelf();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }

    public void showNotification() {

        // Read only for logging; the default string appears when no notification time has been
        // stored yet.
        String notify_date = AppUtils.getString(getApplicationContext(), "APP_NOTIFY_DATA_GENERATED", "01-Mar-2016 06:00");
        Calendar c = Calendar.getInstance();
        // Same pattern as the value stored after posting, so the two logged times can be compared
        // directly.
        String formattedDate = new SimpleDateFormat("dd-MMM-yyyy hh:mm", Locale.getDefault()).format(c.getTime());

        ErrorLogger.debug(tag, "notify_date::" + notify_date);
        ErrorLogger.debug(tag, "notify_formattedDate::" + formattedDate);

        String title = "" + getString(R.string.app_name);
        String text = "" + PlayStoreHelper.processText(getString(R.string.default_notification_text));
        // With a null URL, downloadBitmap skips the download, bitmap stays null and the
        // BigTextStyle set in postNotification is kept.
        String imageUrl = null;
        new NotificationTask(getApplicationContext(), title, text, imageUrl).execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ErrorLogger.debug(tag, "onDestroy() called...");
    }


    /**
     * Downloads an optional picture in doInBackground, then builds and posts the notification in
     * onPostExecute on the main thread.
     */
    private class NotificationTask extends AsyncTask<String, Void, Void> {
        String title, text, imageUrl;
        Context context;
        /**
         * Stays null unless a download succeeds; postNotification checks it to choose the picture
         * style.
         */
        Bitmap bitmap;

        // Context, notification texts and an optional image URL
        public NotificationTask(Context context, String title, String text, String imageUrl) {
            this.context = context;
            this.imageUrl = imageUrl;
            this.title = title;
            this.text = text;
            bitmap = null;
        }

        // Downloads bitmap from url
        protected Void downloadBitmap(String... param) {
            try {
                // Both a URL and a network connection are needed; any failure is logged and leaves
                // bitmap null.
                if (imageUrl != null && AppUtils.isNetworkAvailable(context)) {
                    URLConnection connection = new URL(imageUrl).openConnection();
                    InputStream input = connection.getInputStream();
                    bitmap = BitmapFactory.decodeStream(input);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            // The Void result is always null; postNotification reads the bitmap field instead.
            return null;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        protected void postNotification(Void output) {
            super.onPostExecute(output);

            // builds and posts the notification, with the downloaded bitmap if any
            NotificationCompat.Builder mBuilder = null;
            try {
                // If building throws, mBuilder stays null, so posting is skipped further down but
                // the timestamp is still stored.
                mBuilder = new NotificationCompat.Builder(context);
                mBuilder.setContentTitle(title);
                mBuilder.setContentText(text);
                mBuilder.setTicker(title);
                mBuilder.setSmallIcon(R.drawable.ic_notification);
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
                // The text style is the default; it is replaced with BigPictureStyle below only
                // when a bitmap was downloaded.
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(text));
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }

            if (bitmap != null) {
                ErrorLogger.debug(tag, "bitmap != null");
                try {
                    NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle().bigPicture(bitmap);
                    s.setBigContentTitle(title);
                    s.setSummaryText(text);

                    assert mBuilder != null;

                    if (mBuilder != null)
                        mBuilder.setStyle(s);

                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }

            try {
                // Tapping opens SplashActivity with the "notify_open" extra, and the task stack
                // adds SplashActivity's declared parent stack beneath it.
                Intent intent = new Intent(context, SplashActivity.class);
                intent.putExtra("notify_open", "notify_open");
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addParentStack(SplashActivity.class);
                stackBuilder.addNextIntent(intent);
                // FLAG_UPDATE_CURRENT makes a reused PendingIntent with request code 0 take this
                // intent's extras.
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                if (mBuilder != null) {
                    mBuilder.setContentIntent(resultPendingIntent);
                    mBuilder.setAutoCancel(true);
                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification note = mBuilder.build();
                    // Sound and vibration defaults and maximum priority are set on the built
                    // Notification, on top of the builder settings.
                    note.defaults |= Notification.DEFAULT_SOUND;
                    note.defaults |= Notification.DEFAULT_VIBRATE;
                    note.flags |= Notification.FLAG_AUTO_CANCEL;
                    note.priority = Notification.PRIORITY_MAX;
                    // The id comes from randomInt(1, 999); a notification posted with an id
                    // already showing replaces that one.
                    mNotificationManager.notify(AppUtils.randomInt(1, 999), note);
                }

                Calendar c = Calendar.getInstance();
                String formattedDate = new SimpleDateFormat("dd-MMM-yyyy hh:mm", Locale.getDefault()).format(c.getTime());
                ErrorLogger.debug(tag, "formattedDate::" + formattedDate);
                // Stored even when mBuilder was null, so this records the last attempt rather than
                // only a successful post.
                AppUtils.putString(getApplicationContext(), "APP_NOTIFY_DATA_GENERATED", formattedDate);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            // Runs after every path through this method, so the service is stopped five seconds
            // later whatever failed above.
            handler.postDelayed(stopRunnable, delayMillis);
        }

        @Override
        protected Void doInBackground(String... param) {
            // The varargs are passed along, but the download uses only the imageUrl field.
            return downloadBitmap(param);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        protected void onPostExecute(Void output) {
            postNotification(output);
        }
    }

    /**
     * Removes any queued copies of itself, then stops the service; an error from stopSelf is
     * logged.
     */
    Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(stopRunnable);
            try {
                NotificationLocalService.this.stopSelf();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    };
}
