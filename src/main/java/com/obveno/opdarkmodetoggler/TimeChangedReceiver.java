/*
 * Re-arms the sunrise and sunset alarms and sets black mode to match the time of day, but only
 * while the "switch" preference is on. Both old alarms are cancelled, new times come from
 * MainActivity, and the mode is then chosen from sunrise and sunset times recomputed from the
 * stored location.
 */
package com.obveno.opdarkmodetoggler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeChangedReceiver extends BroadcastReceiver {
// broadcast receiver for time changed or time zone changed
    @Override
    public void onReceive(Context context, Intent intent) {
//   check if automatic dark mode switching is enabled
        SharedPreferences sharedPreferences = context.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
        // Defaults to false, so nothing happens until the preference has been saved as true.
        if (sharedPreferences.getBoolean("switch", false)) {
//           cancel last alert
            MainActivity.cancelAlarm(context, true);
            // Both alarms are cancelled before new ones are created, so no alarm at an old time is
            // left alongside the new one.
            MainActivity.cancelAlarm(context, false);
//            Calculate the new alert times
            Calendar sunriseTime = MainActivity.calcSunrise(context);
            Calendar sunsetTime = MainActivity.calcSunset(context);
//            Set new alerts and toggle dark mode
            if (sunriseTime != null) {
                MainActivity.createAlarm(sunriseTime, true, context);
            } else {
                MainActivity.noLocationNotification(context);
                // With no sunrise time, no alarm is set at all and the mode is left unchanged.
                return;

            }
            if (sunsetTime != null) {
                MainActivity.createAlarm(sunsetTime, false, context);
            } else {
                MainActivity.noLocationNotification(context);
                // The sunrise alarm is already scheduled at this point; only the sunset alarm and
                // the mode toggle are skipped.
                return;
            }
            Location location = MainActivity.getLocation(context);
            if (location != null) {
                // These times are computed afresh for today from the location, apart from the
                // alarm times above, and the two calls pass different fifth arguments (-12 and 0).
                Calendar calSunrise = SunriseSunsetCalculator.getSunrise(location.getLatitude(), location.getLongitude(), TimeZone.getDefault(), Calendar.getInstance(), (-12));
                Calendar calSunset = SunriseSunsetCalculator.getSunset(location.getLatitude(), location.getLongitude(), TimeZone.getDefault(), Calendar.getInstance(), 0);
                // Daytime means after sunrise and not yet past sunset: with sunrise 06:30, sunset
                // 19:45 and now 12:00, black mode is turned off; at 21:00 the sunset test fails
                // and black mode is turned on.
                if (calSunrise.before(Calendar.getInstance()) && !calSunset.before(Calendar.getInstance())) {
                    MainActivity.disableBl(context);
                } else {
                    MainActivity.enableBl(context);
                }
            } else {
                MainActivity.noLocationNotification(context);
            }

        }
    }

}
