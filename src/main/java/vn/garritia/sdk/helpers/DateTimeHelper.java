/*
 * Opens date and time picker dialogs that write the chosen value into a given TextView, and maps a
 * day/month/year string to a weekday. The date picker reads its starting value back from the same
 * TextView. It writes day and month with two digits, in the dd/MM/yyyy pattern that getWeekday and
 * getWeekdayInt parse, so text set by the picker can be passed to them directly.
 */
package vn.garritia.sdk.helpers;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import vn.garritia.sdk.R;

public class DateTimeHelper {

    // Hiển thị DatePicker
    public static void showDatePicker(Activity activity, TextView view) {
        // Today's date is the default selection and also, below, the earliest selectable date, so
        // past days cannot be picked.
        Calendar calendar = Calendar.getInstance();
        String dateString = view.getText().toString();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Text that holds a slash is read as day/month/year; text without one, such as an empty
        // field, keeps today.
        if (dateString.contains("/")) {
            String[] parts = dateString.split("/");
            day = Integer.parseInt(parts[0]); // Ngày
            month = Integer.parseInt(parts[1]) - 1; // Tháng (bắt đầu từ 0 trong DatePickerDialog)
            year = Integer.parseInt(parts[2]); // Năm
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(activity, R.style.CustomDatePickerDialog, (picker, selectedYear, monthOfYear, dayOfMonth) -> {
            // Day and month are padded to two digits: picking day 7 of January (monthOfYear 0)
            // writes 07/01/ followed by the year.
            String dayText = dayOfMonth < 10 ? "0" + dayOfMonth : Integer.toString(dayOfMonth);
            int monthNumber = (monthOfYear + 1);
            String monthNew = monthNumber < 10 ? "0" + monthNumber : Integer.toString(monthNumber);
            String date = dayText + "/" + monthNew + "/" + selectedYear;
            view.setText(date);
        }, year, month, day);
        datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        datePickerDialog.show();
    }

    // Hiển thị TimePicker
    public static void showTimePicker(Activity activity, TextView view) {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        TimePickerDialog timePickerDialog = new TimePickerDialog(activity, (picker, hourOfDay, selectedMinute) -> {
            // Hour and minute are joined without padding, so 9 and 5 give 9:5; the 24-hour flag
            // passed below keeps hours in 0 to 23.
            String time = hourOfDay + ":" + selectedMinute;
            view.setText(time);
        }, hour, minute, true);
        timePickerDialog.show();
    }

    // Hiển thị thứ của ngày được chọn
    public static String getWeekday(String dateString) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            // A null parse result becomes an exception, so it takes the same error path as
            // unparsable text.
            calendar.setTime(Objects.requireNonNull(sdf.parse(dateString)));
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            String[] daysOfWeek = new String[]{"Chủ nhật", "Thứ 2", "Thứ 3", "Thứ 4", "Thứ 5", "Thứ 6", "Thứ 7"};
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes the
            // array, which starts with Sunday.
            return daysOfWeek[dayOfWeek - 1];
        } catch (Exception e) {
            return "Lỗi";
        }
    }

    // Hiển thị thứ của ngày được chọn
    public static int getWeekdayInt(String dateString) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(Objects.requireNonNull(sdf.parse(dateString)));
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            String[] daysOfWeek = new String[]{"Chủ nhật", "Thứ 2", "Thứ 3", "Thứ 4", "Thứ 5", "Thứ 6", "Thứ 7"};
            // Returns the raw Calendar constant, 1 for Sunday through 7 for Saturday.
            return dayOfWeek;
        } catch (Exception e) {
            // Any failure yields Calendar.SUNDAY (1), the same value a parsed Sunday returns.
            return Calendar.SUNDAY;
        }
    }
}
