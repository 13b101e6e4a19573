package com.obveno.opdarkmodetoggler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Switches black mode when a sunrise or sunset alarm fires and plans the next one of its kind.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean sunrise = intent.getBooleanExtra("sunrise", false);
        if (sunrise) {
            MainActivity.disableBl(context);
        } else {
            MainActivity.enableBl(context);
        }
        Calendar next = sunrise ? MainActivity.calcSunrise(context) : MainActivity.calcSunset(context);
        if (next != null) {
            MainActivity.createAlarm(next, sunrise, context);
        } else {
            MainActivity.noLocationNotification(context);
        }
    }
}
