/*
 * A BaseAdapter that shows each SimpleTable row in an inflated layout, with column 0 in one
 * TextView and column 1 in another. Each position is the row index. The adapter keeps the table
 * itself, not a copy, so every call reads the table's current rows.
 */
package kr.co.torrorex.wol.cgi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class SimpleTableAdapter extends BaseAdapter {
    protected int layoutResId;
    protected int textView1;
    protected int textView2;
    protected SimpleTable table;
    protected LayoutInflater inflater;

    /**
     * textView2 stays 0 with this constructor. getView sets the first text before looking up the
     * second, so a missing second TextView only triggers the caught NullPointerException.
     */
    public SimpleTableAdapter(Context context, int layoutResId, int textViewId, SimpleTable table) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutResId;
        this.textView1 = textViewId;
        this.table = table;
    }

    public SimpleTableAdapter(Context context, int layoutResId, int textViewId1, int textViewId2, SimpleTable table) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutResId;
        this.textView1 = textViewId1;
        this.textView2 = textViewId2;
        this.table = table;
    }

    @Override
    public int getCount() { return table.getSize(); }

    @Override
    public Object getItem(int position) { return table.getRow(position); }

    /**
     * The id is just the position, so a row gets a different id after it is moved.
     */
    @Override
    public long getItemId(int position) { return position; }

    public SimpleTable getTable() { return table; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is rebound as it is, so it must come from the same layout with both
        // TextView ids.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false);
        }
        try {
            TextView textView = convertView.findViewById(textView1);
            TextView textView2 = convertView.findViewById(this.textView2);
            // Subclasses can override formatText and formatText2 to change the strings shown.
            textView.setText(formatText(position));
            textView2.setText(formatText2(position));
        } catch (NullPointerException e) {}
        return convertView;
    }

    /**
     * A null table gives null text instead of throwing.
     */
    protected String formatText(int position) {
        return (table != null)? table.getValueAt(position, 0) : null;
    }

    protected String formatText2(int position) {
        return (table != null)? table.getValueAt(position, 1) : null;
    }
}
