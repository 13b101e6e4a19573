/*
 * Shows a time picker preset to the stored sunrise or sunset alert time, chosen by the fragment's
 * tag. It reports the picked time to the hosting activity, which must implement
 * TimePickerDialog.OnTimeSetListener.
 */
package com.obveno.opdarkmodetoggler;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment {
    @NonNull
    @Override
//    create time picker dialog
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);

        int hour;
        int min;
//        get sunrise or sunset time from shared prefs to set the initial time to the time that the alert is currently set to
        if (getTag().equals("Sunrise")) {
            // Any tag other than "Sunrise" reads the sunset keys instead. When no time has been
            // saved, the picker opens at the current hour and minute.
            hour = sharedPreferences.getInt("sunriseSetHour", Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
            min = sharedPreferences.getInt("sunriseSetMinute", Calendar.getInstance().get(Calendar.MINUTE));
        } else {
            hour = sharedPreferences.getInt("sunsetSetHour", Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
            min = sharedPreferences.getInt("sunsetSetMinute", Calendar.getInstance().get(Calendar.MINUTE));
        }
        // The cast fails at runtime if the host activity does not implement the listener. The 12-
        // or 24-hour display follows the device setting.
        return new TimePickerDialog(getActivity(), R.style.TimePicker, (TimePickerDialog.OnTimeSetListener) getActivity(), hour, min, DateFormat.is24HourFormat(getActivity()));
    }
}
