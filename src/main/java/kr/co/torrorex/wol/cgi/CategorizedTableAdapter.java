/*
 * Adapter for a CategorizedTable. Header rows are drawn with a separate category layout that shows
 * column 1. Every other row is passed to SimpleTableAdapter's two-text layout.
 */
package kr.co.torrorex.wol.cgi;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kr.co.torrorex.wol.R;

// Rows whose first column starts with CATEGORY are shown as category headers with the second column as title
public class CategorizedTableAdapter extends SimpleTableAdapter {
    /**
     * Subclasses may change these to use a different header layout.
     */
    protected int categoryLayoutResId = R.layout.listitem_category;
    protected int categoryTextViewResId = R.id.listitem_text1;

    public CategorizedTableAdapter(Context context, CategorizedTable table) {
        super(context, R.layout.listitem_twin_text, R.id.listitem_text1, R.id.listitem_text2, table);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Headers are always freshly inflated, and data rows get a null convertView. This way a
        // recycled header view is never bound as a data row, and a data row view is never bound as
        // a header.
        if (table.getValueAt(position, 0).startsWith(CategorizedTable.CATEGORY)) {
            convertView = inflater.inflate(categoryLayoutResId, parent, false);
            // The first header has no top padding; later headers get 8 px above them to separate
            // them from the previous category.
            if (position == 0) convertView.setPadding(0,0,0,6);
            else convertView.setPadding(0,8,0,6);
            try {
                TextView textView = convertView.findViewById(categoryTextViewResId);
                textView.setText(table.getValueAt(position, 1));
            } catch (NullPointerException e) {}
            return convertView;
        }
        else return super.getView(position, null, parent);
    }
}
