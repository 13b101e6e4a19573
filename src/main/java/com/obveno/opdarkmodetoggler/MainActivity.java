/*
 * The activity keeps the automatic-switching and wallpaper toggles in the "shared_prefs"
 * preferences, lets the user pick wallpaper images and manual alert times, and its static methods
 * are shared with AlarmReceiver. Black mode is switched by writing "oem_black_mode" in the system
 * settings and then handing the wallpaper change to WallManage. Planning runs from getLocation
 * through nextSunEvent to createAlarm, which keeps at most one RTC_WAKEUP alarm per kind through
 * alarmIntent. When the alarm fires, AlarmReceiver switches the mode and calls back into
 * calcSunrise or calcSunset and createAlarm to plan the next one, falling back to
 * noLocationNotification when no time comes out.
 */
package com.obveno.opdarkmodetoggler;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;
import android.widget.TimePicker;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The main screen; its static members switch black mode and plan the alarms.
 */
public class MainActivity extends Activity implements TimePickerDialog.OnTimeSetListener {
    /**
     * Request codes for the image picker, read back in onActivityResult to tell which mode the
     * picked image belongs to.
     */
    private static final int PICK_LIGHT = 1;
    private static final int PICK_DARK = 2;

    /**
     * Only set in onCreate, so the instance handlers below depend on it; the static methods open
     * the same file by name instead.
     */
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The file name must match the one createAlarm uses, or the stored alert times would go to
        // a separate store.
        sharedPreferences = getSharedPreferences("shared_prefs", MODE_PRIVATE);
        ((Switch) findViewById(R.id.autoSwitch)).setChecked(sharedPreferences.getBoolean("switch", false));
        ((Switch) findViewById(R.id.wallSwitch)).setChecked(sharedPreferences.getBoolean("wallSw", false));
    }

    /**
     * Turning off cancels both kinds. Turning on without coarse location asks for it and leaves
     * planning to onRequestPermissionsResult. Turning on with it runs TimeChangedReceiver's
     * planning at once.
     */
    public void autoSwitch(View view) {
        boolean on = ((Switch) view).isChecked();
        // Written before any branch, so the stored value follows the switch whatever happens to
        // the permission request.
        sharedPreferences.edit().putBoolean("switch", on).apply();
        if (!on) {
            // Sunrise and sunset are cancelled one at a time, since each kind has its own
            // PendingIntent.
            cancelAlarm(this, true);
            cancelAlarm(this, false);
        } else if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}, 0);
        } else {
            // Called directly with the activity's own launch intent, not delivered as a broadcast,
            // so it runs synchronously here.
            new TimeChangedReceiver().onReceive(this, getIntent());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runs whatever the user chose; when coarse location was refused, getLocation sees that
        // itself and returns null.
        new TimeChangedReceiver().onReceive(this, getIntent());
    }

    public void wallSwitch(View view) {
        sharedPreferences.edit().putBoolean("wallSw", ((Switch) view).isChecked()).apply();
    }

    public void pickTime(View view) {
        // The button's tag becomes the fragment tag, which onTimeSet reads back to tell the two
        // kinds apart.
        new TimePickerFragment().show(getFragmentManager(), (String) view.getTag());
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Only a fragment tagged exactly "Sunrise" makes this a sunrise alarm; any other tag, such
        // as "Sunset", gives a sunset alarm.
        boolean sunrise = getFragmentManager().findFragmentByTag("Sunrise") != null;
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hourOfDay);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
//        the next time that comes
        if (time.before(Calendar.getInstance())) {
            // For example, at 08:00 a pick of 06:45 lies in the past and moves to 06:45 tomorrow,
            // while a pick of 09:00 stays today.
            time.add(Calendar.DATE, 1);
        }
        // Same request code as the sun-derived alarm of that kind, so the manual time replaces it.
        createAlarm(time, sunrise, this);
    }

    public void upload(View view) {
        // Any view other than lightButton counts as the dark button.
        int mode = view.getId() == R.id.lightButton ? PICK_LIGHT : PICK_DARK;
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), mode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or an empty result leaves the stored uploads as they were.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        // Try-with-resources closes the picked image's stream after decoding, even when the
        // decoding step throws.
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            if (requestCode == PICK_LIGHT) {
                new WallManage(this).addLight(BitmapFactory.decodeStream(in));
            } else {
                new WallManage(this).addDark(BitmapFactory.decodeStream(in));
            }
        } catch (IOException e) {
            // Errors opening or closing the stream are only printed, so nothing is stored for that
            // pick.
            e.printStackTrace();
        }
    }

    public void deleteUploads(View view) {
        new WallManage(this).deleteUploads();
    }

    public static void enableBl(Context context) {
        // A value of 1 turns black mode on; the wallpaper follows only after the setting is
        // written.
        Settings.System.putInt(context.getContentResolver(), "oem_black_mode", 1);
        new WallManage(context).setDarkWallpaper();
    }

    public static void disableBl(Context context) {
        // A value of 0 turns black mode off, mirroring enableBl.
        Settings.System.putInt(context.getContentResolver(), "oem_black_mode", 0);
        new WallManage(context).setLightWallpaper();
    }

//    null without a location or without the permission
    public static Location getLocation(Context context) {
        // getLastKnownLocation throws SecurityException without a location permission, so the
        // check comes first.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        // Only enabled providers are asked, and the first cached fix in their order wins; no fresh
        // fix is requested, so it may be old.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                return location;
            }
        }
        return null;
    }

    public static Calendar calcSunrise(Context context) {
        return nextSunEvent(context, true);
    }

    public static Calendar calcSunset(Context context) {
        return nextSunEvent(context, false);
    }

//    today's if it is still to come, else tomorrow's; degrees as in TimeChangedReceiver
    private static Calendar nextSunEvent(Context context, boolean sunrise) {
        Location location = getLocation(context);
        if (location == null) {
            return null;
        }
        Calendar day = Calendar.getInstance();
        // Two passes, today then tomorrow. At 22:00, today's sunset has passed, so the second pass
        // returns tomorrow's; a null from the calculator also moves on.
        for (int i = 0; i < 2; i++) {
            Calendar time = sunrise
                    ? SunriseSunsetCalculator.getSunrise(location.getLatitude(), location.getLongitude(), TimeZone.getDefault(), day, (-12))
                    : SunriseSunsetCalculator.getSunset(location.getLatitude(), location.getLongitude(), TimeZone.getDefault(), day, 0);
            if (time != null && time.after(Calendar.getInstance())) {
                return time;
            }
            day.add(Calendar.DATE, 1);
        }
        // Neither day had a time still to come.
        return null;
    }

//    replaces the alarm of that kind and stores its time for the time picker
    public static void createAlarm(Calendar time, boolean sunrise, Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        // AlarmManager.set is inexact from API 19 on, so the alarm may fire somewhat later than
        // this time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), alarmIntent(context, sunrise));
        String kind = sunrise ? "sunrise" : "sunset";
        // Stored as "sunriseSetHour"/"sunriseSetMinute" or the sunset pair; only hour and minute
        // are kept, not the date.
        context.getSharedPreferences("shared_prefs", MODE_PRIVATE).edit()
                .putInt(kind + "SetHour", time.get(Calendar.HOUR_OF_DAY))
                .putInt(kind + "SetMinute", time.get(Calendar.MINUTE)).apply();
    }

    /**
     * Cancelling matches a scheduled alarm through an equal PendingIntent, which alarmIntent
     * rebuilds for the kind.
     */
    public static void cancelAlarm(Context context, boolean sunrise) {
        ((AlarmManager) context.getSystemService(ALARM_SERVICE)).cancel(alarmIntent(context, sunrise));
    }

//    sunrise and sunset each have their own request code, so their own alarm
    private static PendingIntent alarmIntent(Context context, boolean sunrise) {
        Intent intent = new Intent(context, AlarmReceiver.class).putExtra("sunrise", sunrise);
        // Request code 1 is sunrise and 0 is sunset. FLAG_UPDATE_CURRENT refreshes the extra of an
        // existing PendingIntent, and FLAG_IMMUTABLE is required from API 31 on.
        return PendingIntent.getBroadcast(context, sunrise ? 1 : 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void noLocationNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel that already exists does not add a second one, so this can run on
        // every call.
        notificationManager.createNotificationChannel(new NotificationChannel("location", context.getString(R.string.no_location_title), NotificationManager.IMPORTANCE_DEFAULT));
        // The fixed id 1 makes a newer no-location notice replace the previous one instead of
        // stacking.
        notificationManager.notify(1, new Notification.Builder(context, "location")
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(context.getString(R.string.no_location_title))
                .setContentText(context.getString(R.string.no_location_text))
                .build());
    }
}
