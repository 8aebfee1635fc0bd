/*
 * Robolectric tests of MainActivity's tasks tab: the task list grouped by date, the calendar
 * picker, the Todas button and the swipe gestures on task rows. open() starts the activity on the
 * tasks tab through the esTareas extra. The tests then read the list through its adapter. Each
 * child there is a '|'-separated task string, of which fields 0, 1, 3 and 10 are used: the id, the
 * client shown, the group date and the status. Gestures are synthetic MotionEvents sent to the
 * list. Results are read as recorded service calls, dialog intents and stored settings.
 */
package com.zalvadex.reportese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TasksTabTest extends AppTestSupport {
    /**
     * Calendar.MONTH is zero-based, so every mes value built from TODAY adds 1.
     */
    private static final Calendar TODAY = Calendar.getInstance();

    // MainActivity opened on the tasks tab, as detalle_tarea reopens it
    private static MainActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("esTareas", true)).setup().get();
        idle();
        return main;
    }

    private static MainActivity openRegistered() {
        registered("ana@empresa.example", "clave123");
        return open();
    }

    private static String todayParams() {
        // For day 5 of the third month, Calendar.MONTH gives 2 and the text is "dia=5 mes=3 anno="
        // followed by the year.
        return "dia=" + TODAY.get(Calendar.DAY_OF_MONTH) + " mes=" + (TODAY.get(Calendar.MONTH) + 1) + " anno=" + TODAY.get(Calendar.YEAR);
    }

    private static ExpandableListView list(MainActivity main) {
        return main.findViewById(R.id.elv1P);
    }

    // The shown row of the first task whose status (field 10) is the given one
    private static View taskRow(ExpandableListView list, String status) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // getChildAt counts only laid-out rows, so getFirstVisiblePosition is added to get the
            // flat position before unpacking it; group rows are skipped.
            long packed = list.getExpandableListPosition(list.getFirstVisiblePosition() + i);
            if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                String task = (String) list.getExpandableListAdapter().getChild(
                        ExpandableListView.getPackedPositionGroup(packed), ExpandableListView.getPackedPositionChild(packed));
                // split takes a regex, so '|' is escaped; a task string with fewer than eleven
                // fields would throw here.
                if (task.split("\\|")[10].equals(status)) {
                    return list.getChildAt(i);
                }
            }
        }
        // Returns null when no visible row has that status, which
        // halfSwipeOnATaskNotStartedStartsIt relies on.
        return null;
    }

    private static String taskOf(ExpandableListView list, View row) {
        // Reverses the lookup: the row's flat position gives its packed group and child.
        long packed = list.getExpandableListPosition(list.getPositionForView(row));
        return (String) list.getExpandableListAdapter().getChild(
                ExpandableListView.getPackedPositionGroup(packed), ExpandableListView.getPackedPositionChild(packed));
    }

    private static void touch(View list, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. The event is recycled after dispatch because
        // obtain takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    // A finger put down on the row at fromX, moved to toX (and dy down) and lifted
    private static void swipe(ExpandableListView list, View row, float fromX, float toX, float dy) {
        // The touch point is the row's vertical middle in list coordinates; with dy at 0 the move
        // is purely horizontal.
        float y = row.getTop() + row.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, fromX, y);
        touch(list, MotionEvent.ACTION_MOVE, toX, y + dy);
        touch(list, MotionEvent.ACTION_UP, toX, y + dy);
        idle();
    }

    private static void views(View view, List<View> found) {
        found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    // The calendar's view with this text (a day number, a month's title or an arrow)
    private static TextView calendarText(MainActivity main, String text) {
        List<View> found = new ArrayList<>();
        views(main.findViewById(R.id.robotoCalendarPicker), found);
        for (View v : found) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
                return (TextView) v;
            }
        }
        return null;
    }

    private static String title(Calendar month) {
        return new SimpleDateFormat("MMMM yyyy").format(month.getTime());
    }

    private static boolean marked(TextView day) {
        // A day counts as marked only when its background is a ColorDrawable with a non-zero
        // colour; transparent 0 or another drawable type means unmarked.
        return day.getBackground() instanceof ColorDrawable && ((ColorDrawable) day.getBackground()).getColor() != 0;
    }

    @Test
    public void openingTheTabLoadsTodaysTasksUnderTheirDate() {
        MainActivity main = openRegistered();
        // Opening the tab makes exactly one listatareascalendar call, with today=0 and today's
        // date.
        assertEquals(1, calls("listatareascalendar").size());
        assertTrue(calls("listatareascalendar").get(0).contains("today=0 " + todayParams()));
        adaptador adapter = (adaptador) list(main).getExpandableListAdapter();
        assertEquals(1, adapter.getGroupCount());
        assertEquals(2, adapter.getChildrenCount(0));
        // Today's tasks form one expanded group of two children. The group's date heads row 0, and
        // the first task's client is in row 1.
        assertTrue(list(main).isGroupExpanded(0));
        String fecha = ((grupo_tarea) adapter.getGroup(0))._fecha_g;
        assertEquals(fecha, ((TextView) list(main).getChildAt(0).findViewById(R.id.txtfecha)).getText().toString());
        String[] task = ((String) adapter.getChild(0, 0)).split("\\|");
        assertEquals(fecha, task[3]);
        assertEquals(task[1], ((TextView) list(main).getChildAt(1).findViewById(R.id.txtcliente)).getText().toString());
        // The menu button shows month/day without padding, for example 3/5 for day 5 of the third
        // month.
        assertEquals((TODAY.get(Calendar.MONTH) + 1) + "/" + TODAY.get(Calendar.DAY_OF_MONTH),
                ((Button) main.findViewById(R.id.mnu_tarea)).getText().toString());
    }

    @Test
    public void aDateWithoutTasksSaysSintareas() {
        data settings = registered("ana@empresa.example", "clave123");
        // A stored date with no tasks is requested as given and must bring the sintareas dialog
        // and an empty list.
        settings.setv_dia(1);
        settings.setv_mes(1);
        settings.setv_anno(2000);
        MainActivity main = open();
        assertTrue(calls("listatareascalendar").get(0).contains("dia=1 mes=1 anno=2000"));
        Intent dialog = nextDialog(main);
        assertEquals(main.getString(R.string.sintareastitulo), dialog.getStringExtra("titulo"));
        assertEquals(main.getString(R.string.sintareas), dialog.getStringExtra("mensaje"));
        assertEquals(0, list(main).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void notRegisteredIsSentToConfiguration() {
        MainActivity main = open();
        Intent dialog = nextDialog(main);
        assertEquals(main.getString(R.string.vayaaconfiguracion), dialog.getStringExtra("titulo"));
        assertEquals(main.getString(R.string.iraconfiguracionemail), dialog.getStringExtra("mensaje"));
        // Without registration, no service call is made at all.
        assertTrue(services.calls().isEmpty());
    }

    @Test
    public void demoCompanyGetsVersionDemo() {
        // The reportese_demo company also gets a dialog and no service call.
        registered("ana@empresa.example", "clave123").setUserCompany("reportese_demo");
        MainActivity main = open();
        Intent dialog = nextDialog(main);
        assertEquals(main.getString(R.string.versiondemotitulo), dialog.getStringExtra("titulo"));
        assertEquals(main.getString(R.string.versiondemo), dialog.getStringExtra("mensaje"));
        assertTrue(services.calls().isEmpty());
    }

    @Test
    public void todasLoadsAllOpenTasks() {
        MainActivity main = openRegistered();
        // mnu_tarea opens the calendar. Its btntodas must make one listatareas call, hide the
        // calendar, rename the button and store the todas flag.
        main.findViewById(R.id.mnu_tarea).performClick();
        idle();
        main.findViewById(R.id.btntodas).performClick();
        idle();
        assertEquals(1, calls("listatareas ").size());
        assertEquals(View.GONE, main.findViewById(R.id.calendario).getVisibility());
        assertEquals(main.getString(R.string.ctl_tareasTodas), ((Button) main.findViewById(R.id.mnu_tarea)).getText().toString());
        assertTrue(list(main).getExpandableListAdapter().getGroupCount() > 1);
        assertTrue(new data(main).get_todas());
    }

    @Test
    public void calendarMarksDaysChangesMonthAndLoadsADay() {
        MainActivity main = openRegistered();
        View calendario = main.findViewById(R.id.calendario);
        main.findViewById(R.id.mnu_tarea).performClick();
        idle();
        assertEquals(View.VISIBLE, calendario.getVisibility());
        // Opening the calendar makes a second listatareascalendar call, this one with today=2.
        assertTrue(calls("listatareascalendar").get(1).contains("today=2"));
        // Today's number must be both marked and bold.
        TextView today = calendarText(main, String.valueOf(TODAY.get(Calendar.DAY_OF_MONTH)));
        assertTrue(marked(today));
        assertEquals(Typeface.BOLD, today.getTypeface().getStyle());

        // next is the first day of the following month, the month the > arrow shows. Clicking its
        // day 1 must close the calendar, load that day and store 1 as the viewed day.
        Calendar next = (Calendar) TODAY.clone();
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.add(Calendar.MONTH, 1);
        calendarText(main, ">").performClick();
        idle();
        assertNotNull(calendarText(main, title(next)));
        calendarText(main, "1").performClick();
        idle();
        assertEquals(View.GONE, calendario.getVisibility());
        // Only the newest listatareascalendar call is checked, because the month change comes
        // before the day click.
        String last = calls("listatareascalendar").get(calls("listatareascalendar").size() - 1);
        assertTrue(last.contains("today=0 dia=1 mes=" + (next.get(Calendar.MONTH) + 1) + " anno=" + next.get(Calendar.YEAR)));
        assertEquals((next.get(Calendar.MONTH) + 1) + "/1", ((Button) main.findViewById(R.id.mnu_tarea)).getText().toString());
        assertEquals(1, new data(main).getv_dia());

        main.findViewById(R.id.mnu_tarea).performClick();
        idle();
        assertEquals(View.VISIBLE, calendario.getVisibility());
        // btncerrar must hide the calendar again.
        main.findViewById(R.id.btncerrar).performClick();
        assertEquals(View.GONE, calendario.getVisibility());
    }

    @Test
    public void halfSwipeOnATaskNotStartedStartsIt() {
        MainActivity main = openRegistered();
        ExpandableListView list = list(main);
        View row = taskRow(list, "0");
        String id = taskOf(list, row).split("\\|")[0];
        // Moving 0.4 of the width is a half swipe; on a 480-pixel list the finger goes from 10 to
        // 202.
        swipe(list, row, 10, 10 + list.getWidth() * 0.4f, 0);
        Intent question = nextDialog(main);
        assertEquals(main.getString(R.string.IniciarDetalle), question.getStringExtra("mensaje"));
        // Answer 1 must send one initarea call for the row's id. Answering the started dialog with
        // 0 must then reload today's tasks, and no row with status "0" may remain shown.
        answer(main, question, 1);
        assertEquals(1, calls("initarea idtarea=" + id).size());
        Intent started = nextDialog(main);
        assertEquals(main.getString(R.string.tareaIniciada), started.getStringExtra("titulo"));
        assertFalse(started.getStringExtra("mensaje").isEmpty());
        answer(main, started, 0);
        assertEquals(2, calls("listatareascalendar").size());
        assertTrue(calls("listatareascalendar").get(1).contains(todayParams()));
        assertEquals(2, list(main).getExpandableListAdapter().getChildrenCount(0));
        assertNull(taskRow(list(main), "0"));
    }

    // With the services down, starting a task and the calendar fail without stopping the tab
    @Test
    public void failedServiceCallsLeaveTheTabUsable() {
        MainActivity main = openRegistered();
        View header = main.findViewById(R.id.ll_processTareaHeader);
        View menu = main.findViewById(R.id.mnu_tarea);
        // With the services stopped, the failed start and the failed calendar load must both leave
        // the processing header hidden and the menu button enabled.
        services.stop();
        ExpandableListView list = list(main);
        swipe(list, taskRow(list, "0"), 10, 10 + list.getWidth() * 0.4f, 0);
        answer(main, nextDialog(main), 1);
        assertEquals(View.GONE, header.getVisibility());
        assertTrue(menu.isEnabled());

        menu.performClick();
        idle();
        assertEquals(View.GONE, header.getVisibility());
        assertTrue(menu.isEnabled());
    }

    @Test
    public void fullSwipeOpensTheTaskCheckIn() {
        MainActivity main = openRegistered();
        ExpandableListView list = list(main);
        View row = taskRow(list, "1");
        // Going from 5 to the width minus 5 is a full swipe. On a status "1" row it must start
        // c_miubicacionTask with the row's id as taskId.
        swipe(list, row, 5, list.getWidth() - 5, 0);
        Intent checkIn = shadowOf(main).getNextStartedActivity();
        assertEquals(c_miubicacionTask.class.getName(), checkIn.getComponent().getClassName());
        assertEquals(taskOf(list, row).split("\\|")[0], checkIn.getStringExtra("taskId"));
    }

    @Test
    public void verOpensTheTaskDetail() {
        data settings = registered("ana@empresa.example", "clave123");
        // The viewed date is set to today so that the intent's dt_dia, dt_mes and dt_anno can be
        // compared with it.
        settings.setv_dia(TODAY.get(Calendar.DAY_OF_MONTH));
        settings.setv_mes(TODAY.get(Calendar.MONTH) + 1);
        settings.setv_anno(TODAY.get(Calendar.YEAR));
        MainActivity main = open();
        View row = taskRow(list(main), "1");
        String task = taskOf(list(main), row);
        row.findViewById(R.id.btnver).performClick();
        Intent detalle = shadowOf(main).getNextStartedActivity();
        assertEquals(detalle_tarea.class.getName(), detalle.getComponent().getClassName());
        assertEquals(task, detalle.getStringExtra("data"));
        assertEquals(TODAY.get(Calendar.DAY_OF_MONTH), detalle.getIntExtra("dt_dia", 0));
        assertEquals(TODAY.get(Calendar.MONTH) + 1, detalle.getIntExtra("dt_mes", 0));
        assertEquals(TODAY.get(Calendar.YEAR), detalle.getIntExtra("dt_anno", 0));
        // The same task string must also be held by Globals.getInstance().
        assertEquals(task, Globals.getInstance().getChildren());
        // while the calendar is open, Ver does nothing
        main.findViewById(R.id.mnu_tarea).performClick();
        idle();
        row.findViewById(R.id.btnver).performClick();
        // The second Ver click must start no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void swipeGestureTellsTapsHalfAndFullSwipes() {
        MainActivity main = openRegistered();
        final ExpandableListView list = list(main);
        final List<String> seen = new ArrayList<>();
        // A second ListViewSwipeGesture is attached as the list's touch listener. Its callbacks
        // record each event as text, so the thresholds can be checked apart from the app's own
        // handlers.
        ListViewSwipeGesture gesture = new ListViewSwipeGesture(list, new ListViewSwipeGesture.TouchCallbacks() {
            public void FullSwipeListView(int position, String id) { seen.add("full " + position + " " + id); }
            public void HalfSwipeListView(int position, String id, String status) { seen.add("half " + position + " " + id + " " + status); }
            public void OnClickListView(int position) { seen.add("tap " + position); }
            public void onDismiss(ExpandableListView listView, int[] reverseSortedPositions) { }
            public void onChildClickListener() { }
            public void LoadDataForScroll(int count) { }
        }, main);
        gesture.SwipeType = ListViewSwipeGesture.Double;
        list.setOnTouchListener(gesture);
        int w = list.getWidth();
        View row = list.getChildAt(1);
        String[] task = taskOf(list, row).split("\\|");

        swipe(list, row, 10, 10 + w * 0.4f, 0);
        swipe(list, row, 5, w - 5, 0);
        swipe(list, row, 10, 10 + w * 0.1f, 0);   // less than a quarter: nothing
        swipe(list, row, 10, 12, row.getHeight()); // vertical: the list scrolls
        gesture.SwipeType = 0;                     // only Double reports half swipes
        swipe(list, row, 10, 10 + w * 0.4f, 0);
        // Only the first two gestures are reported: half with position, id and status, then full
        // with position and id. The short swipe, the vertical one and the half swipe outside
        // Double report nothing.
        assertEquals(List.of("half 1 " + task[0] + " " + task[10], "full 1 " + task[0]), seen);

        // a tap is told and goes on to the list: tapping the date folds its group
        seen.clear();
        // A down and up at the same point is a tap on the group row. After a second of looper
        // time, the list's own click must have folded group 0.
        swipe(list, list.getChildAt(0), 10, 10, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("tap 0"), seen);
        assertFalse(list.isGroupExpanded(0));
        // a group row is not swiped
        swipe(list, list.getChildAt(0), 5, w - 5, 0);
        // A full swipe across the group row must add no report.
        assertEquals(List.of("tap 0"), seen);
    }

    // The numbers of the month's days that the calendar shows marked
    private static List<String> markedDays(MainActivity main) {
        List<View> found = new ArrayList<>();
        views(main.findViewById(R.id.robotoCalendarPicker), found);
        List<String> days = new ArrayList<>();
        for (View v : found) {
            // Buttons, such as the arrows, are left out, so only day labels are counted.
            if (v instanceof TextView && !(v instanceof Button) && marked((TextView) v)) {
                days.add(((TextView) v).getText().toString());
            }
        }
        return days;
    }

    @Test
    public void calendarArrowsChangeTheMonthAndMarkItsDays() {
        MainActivity main = openRegistered();
        main.findViewById(R.id.mnu_tarea).performClick();
        idle();
        Calendar month = (Calendar) TODAY.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);
        // Fourteen months are checked, from the current one forward, each for its title, its last
        // day number and its marked days.
        for (int i = 0; i <= 13; i++) {
            // the seed's open tasks of ana: today, tomorrow and in a week
            List<String> expected = new ArrayList<>();
            // Expected days are today, tomorrow and a week on, whichever fall in the shown month.
            // If today is day 28 of a 30-day month, this month marks 28 and 29 and the next month
            // marks 5.
            for (int later : new int[] {0, 1, 7}) {
                Calendar day = (Calendar) TODAY.clone();
                day.add(Calendar.DAY_OF_MONTH, later);
                if (day.get(Calendar.MONTH) == month.get(Calendar.MONTH) && day.get(Calendar.YEAR) == month.get(Calendar.YEAR)) {
                    expected.add(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
                }
            }
            assertNotNull(calendarText(main, title(month)));
            assertNotNull(calendarText(main, String.valueOf(month.getActualMaximum(Calendar.DAY_OF_MONTH))));
            assertEquals(expected, markedDays(main));
            calendarText(main, ">").performClick();
            idle();
            month.add(Calendar.MONTH, 1);
        }
        // Sixteen back arrows after fourteen forward ones leave the calendar two months before the
        // current one, where no day may be marked.
        for (int i = 0; i < 16; i++) {
            calendarText(main, "<").performClick();
            idle();
        }
        month = (Calendar) TODAY.clone();
        month.add(Calendar.MONTH, -2);
        assertNotNull(calendarText(main, title(month)));
        assertTrue(markedDays(main).isEmpty());
    }
}
