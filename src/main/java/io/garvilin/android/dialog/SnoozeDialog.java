/*
 * Shows a snooze chooser in an AlertDialog and turns the user's choice into a Date for an ISnooze
 * callback. Every tappable view shares one onClick, which dispatches on view id. Taps either pick
 * a preset (four hours ahead, tomorrow at 08:00, next Monday at 08:00), take a custom date and
 * time from the pickers, or change which part of the layout is visible. Each snooze path calls the
 * callback and then dismisses the dialog; cancelling forwards to the callback's onCancel instead.
 * show goes through a tutorial helper when the snooze-tutorial preference is set.
 */
package io.garvilin.android.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import io.garvilin.android.EVOActivity;
import io.garvilin.android.R;
import io.garvilin.android.interf.ISnooze;
import io.garvilin.android.tutorial.SnoozeTutorialHelper;
import io.garvilin.android.utility.Font;

import java.util.Calendar;
import java.util.Date;

public class SnoozeDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    private ISnooze mSnooze;
    private ViewGroup mView;
    private TimePicker mTimePicker;
    private DatePicker mDatePicker;
    private View mToday;
    private View mTomororw;
    private View mNextWeek;
    private View mShowMore;
    private View mDateTimeContainer;
    private View mDatePickerHeader;
    private View mTimePickerHeader;
    private ImageView mShowMoreImage;
    private View mSetTime;
    private int mTargetHeight;
    /**
     * Background for the show-more button while the date and time section is expanded.
     */
    private int mWhite;
    /**
     * Optional runnable that show schedules on the main thread; when it is null, nothing is
     * scheduled.
     */
    private Runnable mOnShow;
    private AlertDialog mDialog;
    private EVOActivity mActivity;

    /**
     * setupViews must run after inflation, because it looks up views inside mView.
     */
    public SnoozeDialog(EVOActivity activity, ISnooze snooze) {
        mActivity = activity;

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        mView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.snooze_dialog, null);

        setupViews();

        builder.setView(mView);
        mDialog = builder.create();
        mDialog.setOnCancelListener(this);
        // 250 density-independent pixels converted to pixels, e.g. 500 on a screen with density
        // 2.0.
        mTargetHeight = (int) (250 * activity.getResources().getDisplayMetrics().density);
        mWhite = activity.getResources().getColor(R.color.white);
        mSnooze = snooze;
    }

    private void setupViews() {
        mToday = mView.findViewById(R.id.sn_today);
        mTomororw = mView.findViewById(R.id.sn_tomorrow);
        mNextWeek = mView.findViewById(R.id.sn_next_week);
        mShowMore = mView.findViewById(R.id.sn_show_more);
        mShowMoreImage = (ImageView) mView.findViewById(R.id.sn_show_more_img);
        mDateTimeContainer = mView.findViewById(R.id.sn_datetime_container);
        mTimePickerHeader = mView.findViewById(R.id.sn_timepicker_header);
        mDatePickerHeader = mView.findViewById(R.id.sn_datepicker_header);
        mTimePicker = (TimePicker) mView.findViewById(R.id.sn_timepicker);
        mDatePicker = (DatePicker) mView.findViewById(R.id.sn_datepicker);
        mSetTime = mView.findViewById(R.id.sn_select_date_button);
        
        // Starts on the time tab. Only one picker is visible at a time, and the two headers switch
        // between them.
        mTimePicker.setVisibility(View.VISIBLE);
        mDatePicker.setVisibility(View.GONE);
        
        // All these views share this listener, and onClick tells them apart by id.
        mToday.setOnClickListener(this);
        mTomororw.setOnClickListener(this);
        mNextWeek.setOnClickListener(this);
        mShowMore.setOnClickListener(this);
        mTimePickerHeader.setOnClickListener(this);
        mDatePickerHeader.setOnClickListener(this);
        mSetTime.setOnClickListener(this);
    }

    /**
     * Reaches the three NumberPickers by walking the DatePicker's children by position: holder,
     * then row, then day, month and year. It depends on that view hierarchy; with a different
     * layout the casts would fail.
     */
    private void setDatePickerFontFace() {
        ViewGroup holder = (ViewGroup) mDatePicker.getChildAt(0);
        ViewGroup pickerRow = (ViewGroup) holder.getChildAt(0);
        
        NumberPicker dayPicker = (NumberPicker) pickerRow.getChildAt(0);
        NumberPicker monthPicker = (NumberPicker) pickerRow.getChildAt(1);
        NumberPicker yearPicker = (NumberPicker) pickerRow.getChildAt(2);
        
        setNumberPickerTypeface(dayPicker);
        setNumberPickerTypeface(monthPicker);
        setNumberPickerTypeface(yearPicker);
    }
    /**
     * The same positional walk for the time picker. Hour and minute are children 0 and 2 of the
     * first row, skipping child 1, and the AM/PM picker is the holder's second child.
     */
    private void setTimePickerFontFace() {
        ViewGroup holder = (ViewGroup) mTimePicker.getChildAt(0);
        ViewGroup hourMinuteHolder = (ViewGroup) holder.getChildAt(0);
        
        NumberPicker hourPicker = (NumberPicker) hourMinuteHolder.getChildAt(0);
        NumberPicker minutePicker = (NumberPicker) hourMinuteHolder.getChildAt(2);
        NumberPicker amPmPicker = (NumberPicker) holder.getChildAt(1);

        setNumberPickerTypeface(hourPicker);
        setNumberPickerTypeface(minutePicker);
        setNumberPickerTypeface(amPmPicker);
    }
    /**
     * Treats the picker's first child as its text field and sets the regular font on it.
     */
    private void setNumberPickerTypeface(NumberPicker picker) {
        EditText text = (EditText)picker.getChildAt(0);
        text.setTypeface(Font.getProximaNovaReg(mActivity));
    }

    public void setShowRunnable(Runnable r) {
        mOnShow = r;
    }
    
    public Context getContext() {
        return mDialog.getContext();
    }

    /**
     * When a runnable is set, it is posted to the main looper to run 300 ms later, whether the
     * dialog or the tutorial ends up shown. With the tutorial preference on, the helper receives
     * this object and mDialog.show is not called here.
     */
    public void show() {
        if (mOnShow != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(mOnShow, 300);
            mDialog.onAttachedToWindow();
        }
        
        if (mActivity.getPreferenceManager().getSnoozeTutorial()) {
            SnoozeTutorialHelper tutorial = new SnoozeTutorialHelper(mActivity, this);
            tutorial.show();
        } else {
            mDialog.show();
        }        
    }
    
    public void hide() {
        mDialog.dismiss();
    }

    private void showTimePicker() {
        mTimePicker.setVisibility(View.VISIBLE);
        mDatePicker.setVisibility(View.GONE);
    }

    private void showDatePicker() {
        mDatePicker.setVisibility(View.VISIBLE);
        mTimePicker.setVisibility(View.GONE);
    }

    private void toggleMiddleSection() {
        // The container's visibility is the only state. Collapsed switches to expanded, with the
        // active icon on white; expanded switches back to the default icon and drawable
        // background.
        if (mDateTimeContainer.getVisibility() == View.GONE) {
            mDateTimeContainer.setVisibility(View.VISIBLE);
            mShowMoreImage.setImageResource(R.drawable.ic_sn_show_more_active);
            mShowMore.setBackgroundColor(mWhite);
        } else {
            mDateTimeContainer.setVisibility(View.GONE);
            mShowMoreImage.setImageResource(R.drawable.ic_sn_show_more);
            mShowMore.setBackgroundResource(R.drawable.bg_delay_more);
        }
    }

    private void snoozeSelectedDate() {
        // Starts from now and overwrites the time, then the date. Calendar resolves set fields
        // only at getTime, so the order of the set calls does not matter. Seconds are zeroed, but
        // milliseconds keep their current value. DatePicker months are zero-based like
        // Calendar.MONTH, so no offset is needed.
        Calendar calendar = Calendar.getInstance();
        
        calendar.set(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
        calendar.set(Calendar.MINUTE, mTimePicker.getCurrentMinute());
        calendar.set(Calendar.SECOND, 0);

        calendar.set(Calendar.DAY_OF_MONTH, mDatePicker.getDayOfMonth());
        calendar.set(Calendar.MONTH, mDatePicker.getMonth());
        calendar.set(Calendar.YEAR, mDatePicker.getYear());
        
        mSnooze.snooze(calendar.getTime());
        hide();
    }

    private void snoozeToday() {
        // 4 hours later
        Calendar calendar = Calendar.getInstance();
        // Adding to HOUR moves the absolute time, so 22:30 becomes 02:30 the next day.
        calendar.add(Calendar.HOUR, 4);
        
        mSnooze.snooze(calendar.getTime());
        hide();
    }

    private void snoozeTomorrow() {
        Calendar calendar = Calendar.getInstance();
        // Next calendar day at 08:00; seconds and milliseconds keep their current values.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        calendar.set(Calendar.MINUTE, 0);
        
        mSnooze.snooze(calendar.getTime());
        hide();
    }

    private void snoozeNextWeek() {
        // This is due next monday
        mSnooze.snooze(getFutureDate(Calendar.MONDAY, 8));
        hide();
    }

    private Date getFutureDate(int dow, int hour) {
        Calendar calendar = Calendar.getInstance();
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        
        // the coming day dow, a week on when today is dow
        int days = (dow - dayOfWeek + 6) % 7 + 1;
        // Calendar numbers Sunday as 1 through Saturday as 7, so Monday is 2. The +6 keeps the
        // left side non-negative, and the result lies in 1..7. On Wednesday (4), days =
        // (2-4+6)%7+1 = 5; on Sunday (1) it is 1; on Monday (2) it is 7.
        calendar.add(Calendar.DAY_OF_YEAR, days);

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        
        return calendar.getTime();
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.sn_today:
                snoozeToday();
                break;
            case R.id.sn_tomorrow:
                snoozeTomorrow();
                break;
            case R.id.sn_next_week:
                snoozeNextWeek();
                break;
            case R.id.sn_show_more:
                toggleMiddleSection();
                break;
            case R.id.sn_datepicker_header:
                showDatePicker();
                break;
            case R.id.sn_timepicker_header:
                showTimePicker();
                break;
            case R.id.sn_select_date_button:
                snoozeSelectedDate();
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Forwards cancellation of the dialog, such as the back button, to the callback, and skips
        // it when the callback is null.
        if (mSnooze != null) {
            mSnooze.onCancel(dialog);
        }
    }
}
