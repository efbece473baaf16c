/*
 * Wraps a title-less Dialog whose list shows each map's "start" and "end" values joined by a dash.
 * The caller sets the title and items, then shows the public dialog field itself.
 */
package com.zalveno.ztteacher.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.ztteacher.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A titled list of time windows (items with "start" and "end"), one "start-end" per row. */
public class ListDialog {
    public Dialog dialog;
    private final Context context;
    private final TextView titleView;
    private final ListView listView;

    public ListDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        // Window features must be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(context, R.layout.dialog_list, null);
        dialog.setContentView(view);
        titleView = (TextView) view.findViewById(R.id.dialog_list_title);
        listView = (ListView) view.findViewById(R.id.dialog_list_items);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Example: start 08:00 and end 09:30 becomes the row "08:00-09:30". Each call installs a new
     * adapter, so rows from an earlier call are dropped.
     */
    public void setItems(List<Map> items) {
        List<String> rows = new ArrayList<String>();
        for (Map item : items) {
            rows.add(MapUtil.getStringOrEmpty(item, "start") + "-" + MapUtil.getStringOrEmpty(item, "end"));
        }
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, rows));
    }
}
