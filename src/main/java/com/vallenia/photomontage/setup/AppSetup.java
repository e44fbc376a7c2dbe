package com.vallenia.photomontage.setup;

import android.content.Context;

import com.android.localnotifyservice.AlarmReceiver;

/**
 * Start-up work of the Application: books the daily notification alarm.
 */
public class AppSetup {

    /**
     * Run at application start-up; books the repeating alarm through AlarmReceiver.
     */
    public static void init(Context context) {
        new AlarmReceiver().scheduleRepeat(context);
    }
}
