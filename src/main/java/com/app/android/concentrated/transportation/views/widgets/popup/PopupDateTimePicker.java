/*
 * Dialog with five number wheels for year, month, day, hour and minute that returns the choice as
 * a string. show(String) parses the initial value, fills the wheels and opens the dialog. A change
 * of year or month recomputes how many days the day wheel offers. Confirm formats the wheels into
 * "yyyy-MM-dd", adding " HH:mm" while the time wheels are shown. The loop flag is stored and
 * applied again after every change to the day range.
 */
package com.app.android.concentrated.transportation.views.widgets.popup;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.app.android.concentrated.transportation.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 日期（時間）選擇窗：輸出 "yyyy-MM-dd"，顯示時間時輸出 "yyyy-MM-dd HH:mm"
 * */
public class PopupDateTimePicker extends Dialog {

    private final NumberPicker pickerYear, pickerMonth, pickerDay, pickerHour, pickerMinute;
    /**
     * The time wheels are shown by default. Only showSpecificTime changes which format getResult
     * builds.
     */
    private boolean specificTime = true;
    /**
     * Kept as a field because updateDays applies it again each time the day range changes.
     */
    private boolean loop;
    private OnDatePickerSelectListener listener;

    public PopupDateTimePicker(Context context) {
        super(context, R.style.DarkDialog);
        setContentView(R.layout.popup_date_time_picker);
        // 9/10 of the screen width, e.g. 972px on a 1080px-wide display.
        getWindow().setLayout(context.getResources().getDisplayMetrics().widthPixels * 9 / 10, ViewGroup.LayoutParams.WRAP_CONTENT);
        pickerYear = findViewById(R.id.pickerYear);
        pickerMonth = findViewById(R.id.pickerMonth);
        pickerDay = findViewById(R.id.pickerDay);
        pickerHour = findViewById(R.id.pickerHour);
        pickerMinute = findViewById(R.id.pickerMinute);
        // Only years from 2000 to 2100 can be picked on the year wheel.
        pickerYear.setMinValue(2000);
        pickerYear.setMaxValue(2100);
        pickerMonth.setMinValue(1);
        pickerMonth.setMaxValue(12);
        pickerDay.setMinValue(1);
        pickerDay.setMaxValue(31);
        pickerHour.setMinValue(0);
        pickerHour.setMaxValue(23);
        pickerMinute.setMinValue(0);
        pickerMinute.setMaxValue(59);
        // 年月變化時更新當月天數
        NumberPicker.OnValueChangeListener dayUpdater = (picker, oldVal, newVal) -> updateDays();
        // Only year and month trigger updateDays. A change of day does not affect the range.
        pickerYear.setOnValueChangedListener(dayUpdater);
        pickerMonth.setOnValueChangedListener(dayUpdater);
        findViewById(R.id.pickerDateCancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.pickerDateConfirm).setOnClickListener(v -> {
            // Dismissal comes first; the wheels keep their values, so getResult still reads the
            // chosen date.
            dismiss();
            if (listener != null) listener.onDatePickerSelect(getResult());
        });
    }

    public void setOnDatePickerSelectListener(OnDatePickerSelectListener listener) {
        this.listener = listener;
    }

    /** false 時隱藏時、分 */
    public void showSpecificTime(boolean show) {
        specificTime = show;
        int visibility = show ? View.VISIBLE : View.GONE;
        pickerHour.setVisibility(visibility);
        pickerMinute.setVisibility(visibility);
        findViewById(R.id.pickerHourUnit).setVisibility(visibility);
        findViewById(R.id.pickerMinuteUnit).setVisibility(visibility);
    }

    /** 滾輪是否循環 */
    public void setIsLoop(boolean loop) {
        this.loop = loop;
        applyLoop();
    }

    /** 以 "yyyy-MM-dd HH:mm" 或 "yyyy-MM-dd" 的時間打開，無法解析時用當前時間 */
    public void show(String initial) {
        Calendar calendar = Calendar.getInstance();
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            try {
                // The longer pattern is tried first. A date-only string fails it and matches the
                // second pattern. If both fail, or initial is null, the current time stays.
                calendar.setTime(new SimpleDateFormat(pattern, Locale.US).parse(initial));
                break;
            } catch (ParseException | NullPointerException ignored) {
            }
        }
        pickerYear.setValue(calendar.get(Calendar.YEAR));
        pickerMonth.setValue(calendar.get(Calendar.MONTH) + 1);
        // The day range must fit the parsed year and month before the day is set. Otherwise a 31
        // would be checked against a shorter maximum left from an earlier month.
        updateDays();
        pickerDay.setValue(calendar.get(Calendar.DAY_OF_MONTH));
        pickerHour.setValue(calendar.get(Calendar.HOUR_OF_DAY));
        pickerMinute.setValue(calendar.get(Calendar.MINUTE));
        show();
    }

    private void updateDays() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(pickerYear.getValue(), pickerMonth.getValue() - 1, 1);
        // getActualMaximum on the 1st of the chosen month gives the month's length, e.g. 29 for
        // February of a leap year and 28 otherwise.
        pickerDay.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        // setMaxValue 會重設循環狀態
        applyLoop();
    }

    private void applyLoop() {
        // The same flag goes to all five wheels, so they always agree on wrapping.
        for (NumberPicker picker : new NumberPicker[]{pickerYear, pickerMonth, pickerDay, pickerHour, pickerMinute}) {
            picker.setWrapSelectorWheel(loop);
        }
    }

    private String getResult() {
        // Fields are zero-padded, so month 3 and day 5 become "03" and "05". Locale.US keeps the
        // digits ASCII on every device locale.
        String date = String.format(Locale.US, "%04d-%02d-%02d", pickerYear.getValue(), pickerMonth.getValue(), pickerDay.getValue());
        if (!specificTime) return date;
        return date + String.format(Locale.US, " %02d:%02d", pickerHour.getValue(), pickerMinute.getValue());
    }

    public interface OnDatePickerSelectListener {
        void onDatePickerSelect(String result);
    }
}
