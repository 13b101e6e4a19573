/*
 * Robolectric tests drive the activity's buttons, the alarms, the broadcasts and the
 * quick-settings tile, then check the black-mode setting, the scheduled alarms and the recorded
 * wallpaper calls. Helpers build each state: knownLocation grants coarse location and caches a fix
 * at latitude 51.5, longitude 0; alarm finds a scheduled alarm by its request code;
 * assertNextSunEvent recomputes the expected sun time for the alarm's day. Clicks and broadcasts
 * are followed by idling the main looper so that posted work has run before any assertion.
 */
package com.obveno.opdarkmodetoggler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.graphics.*;
import android.location.*;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.widget.Switch;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
    private MainActivity activity;
    /**
     * A small in-memory image passed as an upload to WallManage.
     */
    private final Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

    /** The device's wallpaper: Robolectric 4.18.1's own shadow fails on SDK 35. */
    @Implements(WallpaperManager.class)
    public static class Wallpaper {
        /**
         * Static so the assertions can read what the activity passed to the shadowed
         * WallpaperManager.
         */
        static InputStream stream;
        static int resource;

        @Implementation
        protected void setStream(InputStream in) {
            stream = in;
        }

        @Implementation
        protected void setResource(int resid) {
            resource = resid;
        }
    }

    private void open() {
        // Runs the activity through create, start and resume, so onCreate has restored both
        // switches.
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    private void idle() {
        // Runs posted work such as broadcast receivers and click results before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int blackMode() throws Exception {
        // getInt without a default throws SettingNotFoundException if the setting was never
        // written, hence the throws clause.
        return Settings.System.getInt(app.getContentResolver(), "oem_black_mode");
    }

    private void knownLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(51.5);
        // Longitude is left at 0, matching the 51.5, 0 that assertNextSunEvent recomputes with.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(boolean sunrise) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Request code 1 is sunrise and 0 is sunset, as alarmIntent assigns them; null when no
            // alarm of the kind is scheduled.
            if (shadowOf(alarm.operation).getRequestCode() == (sunrise ? 1 : 0)) {
                return alarm;
            }
        }
        return null;
    }

    /** At the next sunrise or sunset here, by TimeChangedReceiver's degrees. */
    private void assertNextSunEvent(boolean sunrise) {
        long time = alarm(sunrise).triggerAtTime;
        Calendar day = Calendar.getInstance();
        // The expected time is computed for the alarm's own day, so a sunrise planned for tomorrow
        // is checked against tomorrow's sunrise.
        day.setTimeInMillis(time);
        Calendar expected = sunrise
                ? SunriseSunsetCalculator.getSunrise(51.5, 0, TimeZone.getDefault(), day, -12)
                : SunriseSunsetCalculator.getSunset(51.5, 0, TimeZone.getDefault(), day, 0);
        // Compared in whole minutes, so seconds of difference between the two calculations do not
        // fail the test.
        assertEquals(expected.getTimeInMillis() / 60000, time / 60000);
        // The alarm must still be ahead and within 25 hours, which rules out a time from the wrong
        // day.
        assertTrue(time > System.currentTimeMillis() && time < System.currentTimeMillis() + 25 * 3600000);
    }

    private Object click(int button) {
        activity.findViewById(button).performClick();
        idle();
        // Returns the newest dialog shown so far, which may come from an earlier click; only the
        // picker test casts it.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theSwitchesShowTheStoredState() {
        // commit writes synchronously, so the values are stored before the activity reads them in
        // onCreate.
        prefs.edit().putBoolean("switch", true).putBoolean("wallSw", true).commit();
        open();
        assertTrue(((Switch) activity.findViewById(R.id.autoSwitch)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.wallSwitch)).isChecked());
    }

    @Test
    public void theTileTogglesBlackModeAndShowsTheStoredMode() throws Exception {
        QSTileService service = Robolectric.setupService(QSTileService.class);
        Tile tile = service.getQsTile();
        service.onClick();
        assertEquals(1, blackMode());
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        service.onClick();
        assertEquals(0, blackMode());
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        MainActivity.enableBl(app);
        service.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
    }

    @Test
    @Config(shadows = Wallpaper.class)
    public void theModeAppliesItsWallpaperOnlyWhileWallSwIsOn() {
        open();
        MainActivity.enableBl(activity);
        // With wallSw off, no wallpaper resource has been set.
        assertEquals(0, Wallpaper.resource);
        click(R.id.wallSwitch);
        MainActivity.enableBl(activity);
        assertEquals(R.drawable.dark_wallpaper, Wallpaper.resource);
        MainActivity.disableBl(activity);
        assertEquals(R.drawable.light_wallpaper, Wallpaper.resource);
        new WallManage(activity).addDark(image);
        MainActivity.enableBl(activity);
        // Once a dark upload exists, the wallpaper goes through setStream rather than a bundled
        // resource.
        assertNotNull(Wallpaper.stream);
    }

    @Test
    public void aPickedImageIsStoredAsThatModesUpload() {
        open();
        // The app's own drawable serves as the picked image's URI, so opening it through the
        // content resolver succeeds.
        Intent data = new Intent().setData(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.drawable.dark_wallpaper));
        File walls = new File(activity.getFilesDir(), "wallpapers");
        click(R.id.lightButton);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        // After the first pick, only the light file exists.
        assertArrayEquals(new String[]{"lightWallpaper.png"}, walls.list());
        click(R.id.darkButton);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        assertTrue(new File(walls, "darkWallpaper.png").isFile());
    }

    @Test
    public void deleteRemovesBothUploadsAndSaysSo() {
        open();
        new WallManage(activity).addLight(image);
        new WallManage(activity).addDark(image);
        click(R.id.deleteButton);
        assertEquals(0, new File(activity.getFilesDir(), "wallpapers").list().length);
        assertEquals(activity.getString(R.string.delete_walls), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void automaticSwitchingPlansBothAlarmsAndSetsTheModeOfTheHour() throws Exception {
        knownLocation();
        open();
        click(R.id.autoSwitch);
        assertNextSunEvent(true);
        assertNextSunEvent(false);
        // It is day when the next sunset comes before the next sunrise.
        assertEquals(alarm(false).triggerAtTime < alarm(true).triggerAtTime ? 0 : 1, blackMode());
        click(R.id.autoSwitch);
        assertNull(alarm(true));
        assertNull(alarm(false));
    }

    @Test
    public void withoutTheLocationPermissionNoAlarmIsSetAndTheUserIsTold() {
        open();
        click(R.id.autoSwitch);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // -1 is PERMISSION_DENIED, given for both requested permissions.
        activity.onRequestPermissionsResult(0, asked, new int[]{-1, -1});
        assertNull(alarm(true));
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void anAlarmSwitchesByItsKindAndPlansTheNextOfThatKind() throws Exception {
        knownLocation();
        // Sunset first, then sunrise, so each pass flips the mode the other way.
        for (boolean sunrise : new boolean[]{false, true}) {
            // An alarm at the current time is fired by hand through its PendingIntent.
            MainActivity.createAlarm(Calendar.getInstance(), sunrise, app);
            alarm(sunrise).operation.send();
            idle();
            assertEquals(sunrise ? 0 : 1, blackMode());
            assertNextSunEvent(sunrise);
        }
    }

    @Test
    public void aClockChangePlansTheAlarmsAgainOnlyWhileSwitchIsOn() {
        knownLocation();
        // With "switch" unset, a clock change plans nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        idle();
        assertNull(alarm(true));
        prefs.edit().putBoolean("switch", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        idle();
        assertNextSunEvent(true);
        assertNextSunEvent(false);
    }

    @Test
    public void thePickerOpensAtTheAlertTimeOfItsTagAndSetsThatAlarm() {
        open();
        TimePickerDialog picker = (TimePickerDialog) click(R.id.sunriseButton);
        // With no stored alert time, the picker opens at the current hour.
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), shadowOf(picker).getHourOfDay());
        picker.updateTime(6, 45);
        // The positive button delivers the time to the activity's onTimeSet.
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        long wait = alarm(true).triggerAtTime - System.currentTimeMillis();
        assertTrue(wait > 0 && wait < 24 * 3600000);
        picker.dismiss();
        picker = (TimePickerDialog) click(R.id.sunriseButton);
        // Reopened, the picker shows the 06:45 that createAlarm stored for sunrise.
        assertEquals(6, shadowOf(picker).getHourOfDay());
        assertEquals(45, shadowOf(picker).getMinute());
    }
}
