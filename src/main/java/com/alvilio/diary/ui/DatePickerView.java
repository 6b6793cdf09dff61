/*
 * A compound view that shows a month, day and year, each as an editable field between plus and
 * minus buttons, all backed by one shared Calendar. Button clicks step the calendar by a month,
 * day or year, keep its year within startYear..endYear, then rewrite all three fields, rebuild the
 * day filter for the new month length and notify the DateChangedListener. Typing goes the other
 * way: text watchers parse each field into the calendar and resync the other fields. Range filters
 * veto keystrokes that would put the day or month out of bounds, and the confirm button hands the
 * calendar's time to the DateConfirmListener.
 */
package com.alvilio.diary.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tupe.my.baby.diary.R;
import com.alvilio.diary.helpers.AppSettings;
import com.alvilio.diary.helpers.AppUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class DatePickerView extends LinearLayout {

    private ImageView plusMonthButton;
    private EditText monthEdit;
    private ImageView minusMonthButton;
    private ImageView plusDayButton;
    private EditText dayEdit;
    private ImageView minusDayButton;
    private ImageView plusYearButton;
    private EditText yearEdit;
    private ImageView minusYearButton;
    private ImageView confirmButton;
    private View rootView;

    private Calendar calendar;
    private int endYear;
    /**
     * Lower year bound, 1900 unless changed; endYear only gets its value, the current year, in
     * initDate.
     */
    private int startYear = 1900;

    /**
     * Called with the calendar's time on each confirm click; it is used without a null check, so
     * the constructor needs a real callback.
     */
    DateConfirmListener confirmCallback;
    /**
     * The same params object is applied to every button and field in bindViews.
     */
    LinearLayout.LayoutParams layoutParams;
    AppSettings themeHelper;

    Typeface typeface;

    int color;

    public DatePickerView(Context context, DateConfirmListener callback, LinearLayout.LayoutParams layoutParams) {
        super(context);
        confirmCallback = callback;
        this.layoutParams = layoutParams;
        init(context);
    }

    /**
     * Font and colour are read before bindViews, which applies them to each field and button.
     */
    private void init(Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        themeHelper = AppSettings.getInstance();

        typeface = themeHelper.getFont();
        color = themeHelper.getFontColor();

        // Inflated without a parent and then added as this layout's only child.
        rootView = inflater.inflate(R.layout.date_picker_layout, null);
        addView(rootView);
        bindViews();

    }

    /**
     * Each button gets its click listener and each field its watcher here, before initDate fills
     * in any text.
     */
    private void bindViews() {

        plusMonthButton = (ImageView) rootView.findViewById(R.id.plus_month);
        plusMonthButton.setLayoutParams(layoutParams);
        plusMonthButton.setOnClickListener(plusMonthListener);
        plusMonthButton.setColorFilter(color);

        monthEdit = (EditText) rootView.findViewById(R.id.edit_month);
        monthEdit.addTextChangedListener(monthWatcher);
        monthEdit.setTypeface(typeface);
        monthEdit.setLayoutParams(layoutParams);
        monthEdit.setTextColor(color);
        monthEdit.clearFocus();

        minusMonthButton = (ImageView) rootView.findViewById(R.id.minus_month);
        minusMonthButton.setOnClickListener(minusMonthListener);
        minusMonthButton.setLayoutParams(layoutParams);
        minusMonthButton.setColorFilter(color);


        plusDayButton = (ImageView) rootView.findViewById(R.id.plus_day);
        plusDayButton.setOnClickListener(plusDayListener);
        plusDayButton.setLayoutParams(layoutParams);
        plusDayButton.setColorFilter(color);


        dayEdit = (EditText) rootView.findViewById(R.id.edit_day);
        dayEdit.addTextChangedListener(dayWatcher);
        dayEdit.setTypeface(typeface);
        dayEdit.setTextColor(color);
        dayEdit.setLayoutParams(layoutParams);
        dayEdit.clearFocus();

        minusDayButton = (ImageView) rootView.findViewById(R.id.minus_day);
        minusDayButton.setOnClickListener(minusDayListener);
        minusDayButton.setLayoutParams(layoutParams);
        minusDayButton.setColorFilter(color);

        plusYearButton = (ImageView) rootView.findViewById(R.id.plus_year);
        plusYearButton.setOnClickListener(plusYearListener);
        plusYearButton.setLayoutParams(layoutParams);
        plusYearButton.setColorFilter(color);


        yearEdit = (EditText) rootView.findViewById(R.id.edit_year);
        // Only the year field has a focus listener, which restores its text when focus leaves.
        yearEdit.setOnFocusChangeListener(yearFocusListener);
        yearEdit.addTextChangedListener(yearWatcher);
        yearEdit.setTypeface(typeface);
        yearEdit.setTextColor(color);
        yearEdit.setLayoutParams(layoutParams);
        yearEdit.clearFocus();

        minusYearButton = (ImageView) rootView.findViewById(R.id.minus_year);
        minusYearButton.setOnClickListener(minusYearListener);
        minusYearButton.setLayoutParams(layoutParams);
        minusYearButton.setColorFilter(color);

        confirmButton = (ImageView) rootView.findViewById(R.id.search_button_date);
        confirmButton.setOnClickListener(confirmClickListener);
        confirmButton.setLayoutParams(layoutParams);
        confirmButton.setColorFilter(color);

        // initDate runs after the watchers are attached, so its setText calls already pass through
        // them; it assigns the calendar first, so the watchers find it set. The filters are
        // applied last.
        initDate();
        applyFilters();

    }

    /**
     * Starts at the current moment, and the current year becomes endYear.
     */
    private void initDate() {

        calendar = Calendar.getInstance();
        endYear = calendar.get(Calendar.YEAR);

        // Calendar.MONTH is zero-based, so 1 is added for display; MONTH 0 is shown as "1".
        monthEdit.setText(String.valueOf(calendar.get(Calendar.MONTH)+1));
        dayEdit.setText(getDay());
        yearEdit.setText(String.valueOf(calendar.get(Calendar.YEAR)));
    }

    /**
     * The day is read from the first two characters, the month from the three-letter name at
     * index 3 (for example "05 Mar 2020") and the year from index 7 to the end.
     */
    public void setDate(String dateString){

        // Strings shorter than seven characters make substring throw, and non-digit day or year
        // text makes parseInt throw; neither is caught here.
        int dayOfMonth = Integer.parseInt(dateString.substring(0, 2));
        int month = Arrays.asList(AppUtils.getLocalizedStringArray(getContext(), R.array.months_3_letter_normal)).indexOf(dateString.substring(3, 6));
        int year = Integer.parseInt(dateString.substring(7, dateString.length()));

        // The three fields are set one by one, and the Calendar resolves them together on the next
        // get.
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);

        monthEdit.setText(String.valueOf(calendar.get(Calendar.MONTH)+1));
        dayEdit.setText(getDay());
        yearEdit.setText(String.valueOf(calendar.get(Calendar.YEAR)));
        applyDayFilter();
        notifyDateChanged();

    }

    /**
     * No zero padding, so the fifth day gives "5", not "05".
     */
    private String getDay(){
        return String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Bounds come from the current calendar: days 1 to the actual length of this month, months 1
     * to getActualMaximum(MONTH)+1, which is 12 for a Gregorian calendar. The year field is only
     * limited to four characters.
     */
    private void applyFilters(){

        try {

            dayEdit.setFilters(new InputFilter[]{new RangeInputFilter(1, calendar.getActualMaximum(Calendar.DATE))});
            monthEdit.setFilters(new InputFilter[]{new RangeInputFilter(1, calendar.getActualMaximum(Calendar.MONTH) + 1)});
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(4);
            yearEdit.setFilters(filterArray);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called after each change of month or year, since the day limit follows the month; moving to
     * February 2021 makes it 1..28.
     */
    private void applyDayFilter(){

        try {

            dayEdit.setFilters(new InputFilter[]{new RangeInputFilter(1, calendar.getActualMaximum(Calendar.DATE))});

        }catch (Exception e){

            // If the filter cannot be rebuilt, the day field is rewritten from the calendar.
            dayEdit.setText(""+getDay());
            e.printStackTrace();

        }

    }

    public int getStartYear() {
        return startYear;
    }

    /**
     * Outside 1900..current year a NumberFormatException is thrown and nothing changes; otherwise
     * refreshYearRange may swap the bounds and moves the calendar to endYear.
     */
    public void setStartYear(int startYear) {
        if(startYear > Calendar.getInstance().get(Calendar.YEAR) || startYear < 1900)
            throw new NumberFormatException("StartYear should be in the range of 1900 to current year");
        this.startYear = startYear;
        refreshYearRange();
    }

    public int getEndYear() {
        return endYear;
    }

    public void setDateChangedListener(DateChangedListener dateChangedListener) {
        this.dateChangedListener = dateChangedListener;
    }

    /**
     * Same check and follow-up as setStartYear, applied to the upper bound.
     */
    public void setEndYear(int endYear) {
        if(endYear > Calendar.getInstance().get(Calendar.YEAR) || endYear < 1900)
            throw new NumberFormatException("endYear should be in the range of 1900 to current year");
        this.endYear = endYear;
        refreshYearRange();
    }

    /*Listeners*/

    View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            confirmCallback.onConfirm(calendar.getTime());

        }
    };

    /**
     * Stays null until setDateChangedListener is called; notifyDateChanged skips a null listener.
     */
    DateChangedListener dateChangedListener = null;

    View.OnClickListener plusMonthListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {

                // Calendar.add pins the day to the new month's length, so January 31 plus one
                // month gives February 28, or 29 in a leap year.
                calendar.add(Calendar.MONTH, 1);
                // Past endYear the step is undone, so December of endYear stays there.
                if(calendar.get(Calendar.YEAR) > endYear)
                    calendar.add(Calendar.MONTH, -1);
                monthEdit.setText(String.valueOf(calendar.get(Calendar.MONTH)+1));
                yearEdit.setText(String.valueOf(calendar.get(Calendar.YEAR)));
                dayEdit.setText(getDay());
                applyDayFilter();
                notifyDateChanged();

            }catch (Exception ignored){}


        }
    };

    View.OnClickListener minusMonthListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {

                calendar.add(Calendar.MONTH, -1);
                // Stepping back from January of startYear is undone, so the date stays there.
                if(calendar.get(Calendar.YEAR) < startYear)
                    calendar.add(Calendar.MONTH, 1);
                monthEdit.setText(String.valueOf(calendar.get(Calendar.MONTH)+1));
                yearEdit.setText(String.valueOf(calendar.get(Calendar.YEAR)));
                dayEdit.setText(getDay());
                applyDayFilter();
                notifyDateChanged();

            }catch (Exception ignored){}

        }
    };

    View.OnClickListener plusDayListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {

                // Taking focus here takes it away from the year field, if it had it, which makes
                // yearFocusListener rewrite the year text.
                dayEdit.requestFocus();
                // Adding a day can roll the month and year, so December 31 gives January 1 of the
                // next year; if that passes endYear the step is undone.
                calendar.add(Calendar.DATE, 1);
                if(calendar.get(Calendar.YEAR) > endYear)
                    calendar.add(Calendar.DATE, -1);

                monthEdit.setText(String.valueOf(calendar.get(Calendar.MONTH)+1));
                yearEdit.setText(String.valueOf(calendar.get(Calendar.YEAR)));
                // The day may now pass the old month's maximum, so the filter is rebuilt first.
                applyDayFilter();
                dayEdit.setText(getDay());
                notifyDateChanged();

            }catch (Exception e){e.printStackTrace();}

        }
    };

    View.OnClickListener minusDayListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {

                dayEdit.requestFocus();
                // Going back a day from January 1 of startYear is undone by adding the day back.
                calendar.add(Calendar.DATE, -1);
                if(calendar.get(Calendar.YEAR) < startYear)
                    calendar.add(Calendar.DATE, 1);
                monthEdit.setText(String.valueOf(calendar.get(Calendar.MONTH)+1));
                yearEdit.setText(String.valueOf(calendar.get(Calendar.YEAR)));
                applyDayFilter();
                dayEdit.setText(getDay());
                notifyDateChanged();

            }catch (Exception e){e.printStackTrace();}

        }
    };

    View.OnClickListener plusYearListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {

                yearEdit.requestFocus();
                // At or past endYear the year wraps round to startYear; with 1900..2024, 2024 goes
                // to 1900. The wrap uses set, so February 29 becomes March 1 in a non-leap year,
                // while add pins it to February 28.
                if(calendar.get(Calendar.YEAR) >= endYear)
                    calendar.set(Calendar.YEAR, startYear);
                else
                    calendar.add(Calendar.YEAR, 1);
                monthEdit.setText(String.valueOf(calendar.get(Calendar.MONTH)+1));
                yearEdit.setText(String.valueOf(calendar.get(Calendar.YEAR)));
                dayEdit.setText(getDay());
                applyDayFilter();
                notifyDateChanged();

            }catch (Exception e){e.printStackTrace();}


        }
    };

    View.OnClickListener minusYearListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {

                yearEdit.requestFocus();
                // At or below startYear the year wraps round to endYear; otherwise one year is
                // taken off with add.
                if(calendar.get(Calendar.YEAR) <= startYear)
                    calendar.set(Calendar.YEAR, endYear);
                else
                    calendar.add(Calendar.YEAR, -1);
                monthEdit.setText(String.valueOf(calendar.get(Calendar.MONTH)+1));
                yearEdit.setText(String.valueOf(calendar.get(Calendar.YEAR)));
                dayEdit.setText(getDay());
                applyDayFilter();
                notifyDateChanged();

            }catch (Exception e){e.printStackTrace();}


        }
    };

    OnFocusChangeListener yearFocusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean focus) {

            // On losing focus, partly typed or clamped text is replaced by the calendar's year;
            // typing 2030 with endYear 2024 leaves "2030" shown until then.
            if(!focus)
                yearEdit.setText(String.valueOf(calendar.get(Calendar.YEAR)));

        }
    };

    TextWatcher dayWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void afterTextChanged(Editable editable) {

            try {

                // Empty text is skipped, so clearing the field to type a new day leaves the
                // calendar alone. The day filter has already kept the value within the month's
                // length.
                if(editable.toString().length() > 0)
                {
                    calendar.set(Calendar.DATE, Integer.parseInt(editable.toString()));
                    // Setting the month text runs monthWatcher, which adds a difference of zero
                    // and leaves the date as it is.
                    monthEdit.setText(String.valueOf(calendar.get(Calendar.MONTH)+1));
                    notifyDateChanged();
                }


            }catch (NumberFormatException e) {e.printStackTrace();}
            catch (Exception e) { e.printStackTrace();}



        }
    };

    TextWatcher monthWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void afterTextChanged(Editable editable) {

            try {

                if(editable.toString().length() > 0)
                {
                    // Adding the difference keeps the year and pins the day to the new month's
                    // last day, for example March 31 typed to 4 gives April 30.
                    calendar.add(Calendar.MONTH, Integer.parseInt(editable.toString()) - 1 - calendar.get(Calendar.MONTH));
                    applyDayFilter();
                    // This check ends the loop between the two watchers: dayWatcher always
                    // rewrites the month field, so rewriting the day field every time would set
                    // each field in turn without end.
                    if(!dayEdit.getText().toString().equals(getDay()))
                        dayEdit.setText(getDay());
                    notifyDateChanged();
                }

            }catch (Exception e) { e.printStackTrace();}

        }
    };

    TextWatcher yearWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void afterTextChanged(Editable editable) {

            try {

                // The year is applied only at exactly four digits, then clamped to
                // startYear..endYear. Shorter text leaves the calendar as it is, yet listeners are
                // still notified. Adding the difference pins February 29 to the 28th in a
                // non-leap year.
                if(editable.toString().length() == 4)
                {

                    // A four-digit value clamped to the bounds; with endYear 2024 a typed 2030
                    // moves the calendar to 2024.
                    int year = Integer.parseInt(editable.toString());
                    if(year > endYear)
                        calendar.add(Calendar.YEAR, endYear - calendar.get(Calendar.YEAR));
                    else if(year < startYear)
                        calendar.add(Calendar.YEAR, startYear - calendar.get(Calendar.YEAR));
                    else
                        calendar.add(Calendar.YEAR, year - calendar.get(Calendar.YEAR));
                    applyDayFilter();
                    if(!dayEdit.getText().toString().equals(getDay()))
                        dayEdit.setText(getDay());

                }

                notifyDateChanged();

            }catch (Exception e) { e.printStackTrace();}

        }
    };


    /*Filter Class*/

    class RangeInputFilter implements InputFilter {

        private int min;
        private int max;

        public RangeInputFilter(int min, int max) {
            this.min = min;
            this.max = max;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try
            {

                // Remove the string out of destination that is to be replaced
                String destText = dest.toString();
                // Builds the text the edit would produce; with "3" in the field and "1" typed at
                // the end it checks "31", which passes only if max is at least 31.
                String newVal = destText.substring(0, dstart) + source.subSequence(start, end).toString() + destText.substring(dend);
                // An emptied field is let through, so a new value can be typed.
                if (newVal.isEmpty()) return null;
                // Text that is not a number, such as a lone "-", throws here and is vetoed below.
                int value = Integer.parseInt(newVal);
                if (inRange(min, max, value)) {
                    return null;
                }

            } catch (NumberFormatException nfe) {  }
            // Returning an empty string vetoes the edit.
            return "";
        }

        private boolean inRange(int bound1, int bound2, int value) {
            // Both bounds are inclusive and may come in either order; inRange(12, 1, 5) is true.
            return bound2 > bound1 ? value >= bound1 && value <= bound2 : value >= bound2 && value <= bound1;
        }
    }


    /*Helpers*/

    private void notifyDateChanged(){

        // The listener gets the same Calendar the view keeps changing, not a snapshot of it.
        if(dateChangedListener != null)
            dateChangedListener.onDateChanged(calendar);

    }

    private void refreshYearRange(){

        // Bounds given in the wrong order are swapped; setting startYear to 2010 while endYear is
        // 2005 gives 2005..2010.
        if(startYear > endYear)
        {
            int holder = endYear;
            endYear = startYear;
            startYear = holder;

        }
        // Only the year moves to endYear; month and day are kept, and the fields are rewritten
        // through their watchers.
        calendar.set(Calendar.YEAR, endYear);
        updateViews();

    }

    /**
     * Each setText here runs that field's watcher, so the calendar and the other fields are
     * resynced as well.
     */
    private void updateViews(){

        monthEdit.setText(String.valueOf(calendar.get(Calendar.MONTH)+1));
        dayEdit.setText(getDay());
        yearEdit.setText(String.valueOf(calendar.get(Calendar.YEAR)));

    }


    public interface DateConfirmListener{
        void onConfirm(Date date);
    }
    public interface DateChangedListener{
        void onDateChanged(Calendar calendar);
    }


}
