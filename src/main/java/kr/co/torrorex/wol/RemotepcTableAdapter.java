/*
 * Adapter that labels each table row as column 1 with column 0 in brackets.
 */
package kr.co.torrorex.wol;

import android.content.Context;

import kr.co.torrorex.wol.cgi.SimpleTable;
import kr.co.torrorex.wol.cgi.SimpleTableAdapter;

class RemotepcTableAdapter extends SimpleTableAdapter {
    public RemotepcTableAdapter(Context context, int layout, int resource, SimpleTable table) {
        super(context, layout, resource, table);
    }

    @Override
    protected String formatText(int position) {
        // For column 1 "A" and column 0 "B" it gives "A [B]"; with no table it returns null.
        if (getTable() != null)
            return String.format("%s [%s]", getTable().getValueAt(position, 1), getTable().getValueAt(position, 0));
        else
            return null;
    }
}
