/*
 * Turns touches on an ExpandableListView into swipe and click callbacks. ACTION_DOWN records the
 * start point and, when the finger is on a child row, that row's task string and view. The first
 * ACTION_MOVE past the touch slop decides between a horizontal swipe on that row and an ordinary
 * move. Only a swipe makes the row follow the finger and consumes events. ACTION_UP measures the
 * distance as a part of the list's width and reports a full or half swipe, or reports a click if
 * the finger never passed the slop.
 */
package com.zalvadex.reportese;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

// The task list's touch listener: a horizontal swipe over a task row across part of its width is a
// half swipe, one across most of it a full swipe; a tap goes on to the list, vertical moves scroll it
public class ListViewSwipeGesture implements View.OnTouchListener {
    // SwipeType Double reports half and full swipes; any other type only full ones
    public static final int Double = 2;
    /**
     * Set by the owner after construction; left at its default of 0 it reports full swipes only.
     */
    public int SwipeType;

    public interface TouchCallbacks {
        void FullSwipeListView(int position, String id);
        void HalfSwipeListView(int position, String id, String status);
        void OnClickListView(int position);
        void onDismiss(ExpandableListView listView, int[] reverseSortedPositions);
        void onChildClickListener();
        void LoadDataForScroll(int count);
    }

    // parts of the row's width that a half and a full swipe cross
    private static final float HALF = 0.25f;
    private static final float FULL = 0.7f;

    private final ExpandableListView listView;
    private final TouchCallbacks callbacks;
    /**
     * Pixels a finger must travel before a move counts, taken from the platform's touch slop for
     * this display.
     */
    private final int slop;
    private float downX, downY;
    private int position;
    private String children; // the task string under the finger, null over a group row
    private View row;
    private boolean swiping, moved;

    public ListViewSwipeGesture(ExpandableListView listView, TouchCallbacks callbacks, Activity activity) {
        this.listView = listView;
        this.callbacks = callbacks;
        this.slop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiping = false;
                moved = false;
                children = null;
                row = null;
                // INVALID_POSITION when the finger lands outside any row; then neither a click nor
                // a swipe is reported.
                position = listView.pointToPosition((int) downX, (int) downY);
                if (position != AdapterView.INVALID_POSITION) {
                    // The flat position is turned into a packed one so group header rows, which
                    // carry no task string, can be told apart from task rows.
                    long packed = listView.getExpandableListPosition(position);
                    if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                        children = (String) listView.getExpandableListAdapter().getChild(
                                ExpandableListView.getPackedPositionGroup(packed),
                                ExpandableListView.getPackedPositionChild(packed));
                        // getChildAt counts only the visible rows, hence the offset by the first
                        // visible position.
                        row = listView.getChildAt(position - listView.getFirstVisiblePosition());
                    }
                }
                // Returning false leaves the down event to the list, so it can still scroll or
                // click.
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // The choice between swipe and move is made once per gesture; once either flag is
                // set, later moves don't decide again.
                if (!swiping && !moved) {
                    // Example with a slop of 8: dx 12, dy 5 on a task row starts a swipe; dx 5, dy
                    // 12 sets moved and the list scrolls.
                    if (children != null && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy)) {
                        swiping = true;
                        // the list lets go of this touch: no scroll, no click
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        listView.onTouchEvent(cancel);
                        cancel.recycle();
                        // Keeps parent views from taking the rest of this gesture away from the
                        // swiped row.
                        listView.requestDisallowInterceptTouchEvent(true);
                    } else if (Math.abs(dx) > slop || Math.abs(dy) > slop) {
                        moved = true;
                    }
                }
                if (swiping) {
                    row.setTranslationX(dx);
                }
                // Events are consumed only while swiping.
                return swiping;
            case MotionEvent.ACTION_UP:
                if (swiping) {
                    swiping = false;
                    row.setTranslationX(0);
                    // Example on a 1000 px wide list: a release 300 px from the start gives 0.3, a
                    // half swipe only when SwipeType is Double. A release 700 px away gives 0.7, a
                    // full swipe. Anything under 250 px reports nothing.
                    float part = Math.abs(event.getX() - downX) / listView.getWidth();
                    // Field 0 of the task string is the id and field 10 the status, so a half
                    // swipe needs at least eleven fields.
                    String[] dato = children.split("\\|");
                    if (part >= FULL) {
                        callbacks.FullSwipeListView(position, dato[0]);
                    } else if (part >= HALF && SwipeType == Double) {
                        callbacks.HalfSwipeListView(position, dato[0], dato[10]);
                    }
                    return true;
                }
                // A tap is reported over a group row too, as long as the finger stayed within the
                // slop.
                if (!moved && position != AdapterView.INVALID_POSITION) {
                    callbacks.OnClickListView(position);
                }
                return false;
            // Puts a dragged row back in place and ends the swipe when the system cancels the
            // gesture.
            case MotionEvent.ACTION_CANCEL:
                if (row != null) {
                    row.setTranslationX(0);
                }
                swiping = false;
                return false;
        }
        return false;
    }
}
