// Stand-in for the RobotoCalendarView library, a month calendar widget that no registry here serves; not the real library
package com.disegnator.robotocalendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

// One month: a header with the month's name between a left and a right button, the days in seven columns
public class RobotoCalendarView extends LinearLayout {

    public interface RobotoCalendarListener {
        void onDateSelected(Date date);
        void onRightButtonClick();
        void onLeftButtonClick();
    }

    private RobotoCalendarListener listener;
    private final TextView monthTitle;
    private final TextView[] cells = new TextView[42];
    private Calendar month;
    private int offset;
    private TextView selected;

    public RobotoCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout header = new LinearLayout(context);
        Button left = new Button(context);
        left.setText("<");
        left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLeftButtonClick();
            }
        });
        monthTitle = new TextView(context);
        monthTitle.setGravity(Gravity.CENTER);
        monthTitle.setTypeface(null, Typeface.BOLD);
        Button right = new Button(context);
        right.setText(">");
        right.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRightButtonClick();
            }
        });
        header.addView(left);
        header.addView(monthTitle, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        header.addView(right);
        addView(header);

        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        int firstDay = Calendar.getInstance().getFirstDayOfWeek();
        LinearLayout names = new LinearLayout(context);
        for (int i = 0; i < 7; i++) {
            names.addView(cell(context, weekdays[(firstDay - 1 + i) % 7 + 1]), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(names);
        OnClickListener dayClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDateSelected((Date) v.getTag());
            }
        };
        for (int w = 0; w < 6; w++) {
            LinearLayout week = new LinearLayout(context);
            for (int d = 0; d < 7; d++) {
                TextView day = cell(context, "");
                day.setOnClickListener(dayClick);
                cells[w * 7 + d] = day;
                week.addView(day, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(week);
        }
        initializeCalendar(Calendar.getInstance());
    }

    private static TextView cell(Context context, String text) {
        TextView t = new TextView(context);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, 8, 0, 8);
        t.setText(text);
        return t;
    }

    public void setRobotoCalendarListener(RobotoCalendarListener listener) {
        this.listener = listener;
    }

    // Shows the month of the given calendar, without marks
    public void initializeCalendar(Calendar calendar) {
        month = (Calendar) calendar.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.set(Calendar.HOUR_OF_DAY, 0);
        month.set(Calendar.MINUTE, 0);
        month.set(Calendar.SECOND, 0);
        month.set(Calendar.MILLISECOND, 0);
        monthTitle.setText(new SimpleDateFormat("MMMM yyyy").format(month.getTime()));
        offset = (month.get(Calendar.DAY_OF_WEEK) - month.getFirstDayOfWeek() + 7) % 7;
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        selected = null;
        Calendar day = (Calendar) month.clone();
        for (int i = 0; i < cells.length; i++) {
            TextView t = cells[i];
            boolean inMonth = i >= offset && i < offset + days;
            t.setText(inMonth ? String.valueOf(i - offset + 1) : "");
            t.setTag(inMonth ? day.getTime() : null);
            t.setClickable(inMonth);
            t.setBackgroundColor(Color.TRANSPARENT);
            t.setTypeface(null, Typeface.NORMAL);
            t.setPaintFlags(t.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            if (inMonth) {
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
    }

    // The cell of a day of the month shown, or null for a day of another month
    private TextView cellOf(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        if (c.get(Calendar.YEAR) != month.get(Calendar.YEAR) || c.get(Calendar.MONTH) != month.get(Calendar.MONTH)) {
            return null;
        }
        return cells[offset + c.get(Calendar.DAY_OF_MONTH) - 1];
    }

    // Today in bold; monthIndex is the caller's count of months from this one
    public void markDayAsCurrentDay(Date date, int monthIndex) {
        TextView t = cellOf(date);
        if (t != null) {
            t.setTypeface(null, Typeface.BOLD);
        }
    }

    // The chosen day underlined
    public void markDayAsSelectedDay(Date date) {
        if (selected != null) {
            selected.setPaintFlags(selected.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
        selected = cellOf(date);
        if (selected != null) {
            selected.setPaintFlags(selected.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    // A day in the colour given as style ("#RRGGBB")
    public void markDayWithStyle(String style, Date date) {
        TextView t = cellOf(date);
        if (t != null) {
            t.setBackgroundColor(Color.parseColor(style));
        }
    }
}
