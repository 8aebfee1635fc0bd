/*
 * Feeds an ExpandableListView from a SparseArray of grupo_tarea. Each group row shows a date, and
 * each child row shows the client and detail fields of a task string. A row's Ver button opens
 * detalle_tarea with that string and the stored day, month and year. Groups are looked up by a key
 * equal to their position, so the keys must run from 0 with no gaps.
 */
package com.zalvadex.reportese;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;

// The task list: one group per date, whose children are the task strings
// "id|cliente|detalle|fecha|direccion|telefonos|contacto|lat|lon|unread|status|"
public class adaptador extends BaseExpandableListAdapter {
    private final SparseArray<grupo_tarea> grupos;
    private final Activity act;
    private final LayoutInflater inflater;
    // false while the calendar is open: the Ver buttons then do nothing
    public boolean setClickable = true;

    public adaptador(Activity act, SparseArray<grupo_tarea> grupos) {
        this.act = act;
        // a copy: c_mistareaspull clears and refills its groups for the next load while this list still shows them
        this.grupos = grupos.clone();
        this.inflater = act.getLayoutInflater();
    }

    @Override
    public int getGroupCount() {
        return grupos.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return grupos.get(groupPosition)._detalle_tarea.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return grupos.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return grupos.get(groupPosition)._detalle_tarea.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Positions serve as ids and change whenever the data changes, which is why hasStableIds
        // reports false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_grupo, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.txtfecha)).setText(grupos.get(groupPosition)._fecha_g);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_tarea, parent, false);
        }
        final String children = (String) getChild(groupPosition, childPosition);
        // split takes a regex, so the pipe is escaped; fields 1 and 2 are the client and the
        // detail.
        String[] dato = children.split("\\|");
        ((TextView) convertView.findViewById(R.id.txtcliente)).setText(dato[1]);
        ((TextView) convertView.findViewById(R.id.txtdetalle)).setText(dato[2]);
        Button btnver = convertView.findViewById(R.id.btnver);
        // A focusable button inside a list row would take focus from the row; with focus off, the
        // row still gets its touches.
        btnver.setFocusable(false);
        // A new listener is set on every bind, so a recycled row's button opens the task the row
        // now shows.
        btnver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!setClickable) {
                    return;
                }
                // Kept so screens opened from the detail can rebuild it without the extra; the map
                // screen's back arrow reads it.
                Globals.getInstance().setChildren(children);
                data dta = new data(act);
                Intent detalle = new Intent(act, detalle_tarea.class);
                detalle.putExtra("data", children);
                // Each date part is 0 when nothing has been stored.
                detalle.putExtra("dt_dia", dta.getv_dia());
                detalle.putExtra("dt_mes", dta.getv_mes());
                detalle.putExtra("dt_anno", dta.getv_anno());
                act.startActivity(detalle);
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are not selectable; a task reacts only through its button and the swipe listener.
        return false;
    }
}
