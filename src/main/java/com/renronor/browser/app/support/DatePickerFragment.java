/*
 * Dialog fragment bound to one TextView through setTextView, which must be called before the
 * dialog is shown. Opening parses the field with the same pattern it later writes, so a chosen
 * date reopens on that date.
 */
package com.renronor.browser.app.support;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Picks a date, starting from the one in the given field, and writes the choice back into that
 * field as "yyyy MMMM dd" in English (e.g. "1990 March 05").
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private final SimpleDateFormat format = new SimpleDateFormat("yyyy MMMM dd", Locale.ENGLISH);
    private TextView textView;

    public DatePickerFragment setTextView(TextView textView) {
        this.textView = textView;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        // Empty or unparseable text leaves the calendar on today, and the ParseException is only
        // printed.
        if (textView != null && !TextUtils.isEmpty(textView.getText())) {
            try {
                calendar.setTime(format.parse(textView.getText().toString()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Calendar months are 0-based like DatePickerDialog's, so the values pass through without
        // adjustment.
        return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if (textView != null) {
            Calendar calendar = Calendar.getInstance();
            // clear() zeroes the time fields so no leftover time of day is carried over; for
            // example, month 0 and day 7 write the year followed by "January 07".
            calendar.clear();
            calendar.set(year, month, dayOfMonth);
            textView.setText(format.format(calendar.getTime()));
        }
    }
}
