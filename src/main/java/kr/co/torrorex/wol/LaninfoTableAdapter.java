/*
 * Formats one adapter row from a SimpleTable as "name [column 1]", using column 3 as the name and
 * falling back to column 0 when it is null.
 */
package kr.co.torrorex.wol;

import android.content.Context;

import kr.co.torrorex.wol.cgi.SimpleTable;
import kr.co.torrorex.wol.cgi.SimpleTableAdapter;

class LaninfoTableAdapter extends SimpleTableAdapter {
    public LaninfoTableAdapter(Context context, int resource, int textViewResourceId,
                                  SimpleTable table) {
        super(context, resource, textViewResourceId, table);
    }

    @Override
    protected String formatText(int row) {
        String result;
        if (getTable() != null)
        {
            // For example, column 3 null, column 0 "pc1" and column 1 "x" give "pc1 [x]"; with no
            // table the text is null.
            String hostname = table.getValueAt(row, 3);
            if(hostname == null)
                result = String.format("%s [%s]", table.getValueAt(row, 0), table.getValueAt(row, 1));
            else
                result = String.format("%s [%s]", hostname, table.getValueAt(row, 1));
        }
        else
            result = null;
        return result;
    }
}
