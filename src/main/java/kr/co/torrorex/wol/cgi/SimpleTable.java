/*
 * A serializable list of string rows, used as a key-value table (two columns) or as a general
 * table. Most accessors ignore out-of-range indexes or return null for them instead of throwing.
 * The class also moves single rows or blocks of rows and sorts rows by the IPv4 address in column
 * 0. Rows are stored by reference, so addAll and getRow share their row lists with the caller.
 */
package kr.co.torrorex.wol.cgi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class SimpleTable implements Serializable {
    protected static final String TAG = "SimpleTable";
    private static final long serialVersionUID = 1L;
    public static final int TYPE_INVALID = -1;
    public static final int TYPE_KEY_VALUE_PAIR = 0;
    public static final int TYPE_TABLE = 1;
    /**
     * Only stored and returned; no method in this class reads it.
     */
    protected int type = TYPE_INVALID;
    protected ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();

    public int getType() { return type; }

    public void setType(int type) { this.type = type; }

    /**
     * A null list is replaced with an empty one, so later adds still work.
     */
    public int getSize() {
        if (data != null) { return data.size(); }
        else {
            clear();
            return 0;
        }
    }

    /**
     * The column count comes from row 0 only, and rows may differ in width. An empty table reports
     * -1.
     */
    public int getNumOfColumns() {
        return (getSize() > 0)? data.get(0).size() : -1;
    }

    public void addRow(ArrayList<String> row) {
        if (getSize() == 0) { data.add(row); }
        else { data.add(row); }
    }

    public void addRow(String... cols) {
        ArrayList<String> row = new ArrayList<String>();
        for (int i=0; i<cols.length; i++) {
            row.add(cols[i]);
        }
        addRow(row);
    }

    /**
     * When the table is not empty, an index past the end is ignored; an empty table takes the row
     * whatever the index.
     */
    public void addRow(int index, ArrayList<String> row) {
        if (getSize() == 0) { data.add(row); }
        else if (index <= getSize()) { data.add(index, row); }
    }

    public void addAll(SimpleTable table) {
        for (int i=0; i<table.getSize(); i++) {
            data.add(table.getRow(i));
        }
    }

    public ArrayList<String> getRow(int index) {
        return (getSize() > index)? data.get(index) : null;
    }

    /**
     * The new row must have as many columns as row 0, or nothing changes.
     */
    public void setRow(int index, ArrayList<String> row) {
        if (getSize() > index && getNumOfColumns() == row.size()) data.set(index, row);
    }

    public void setRow(int index, String... cols) {
        ArrayList<String> row = new ArrayList<String>();
        for (int i=0; i<cols.length; i++) {
            row.add(cols[i]);
        }
        setRow(index, row);
    }

    /**
     * Only works when row 0 has two columns. Returns column 1 of the first row whose column 0
     * equals key, which must be non-null. Reaching a row shorter than two columns before any match
     * yields null.
     */
    public String getPairValueByKey(String key) {
        try {
            if (getSize() > 0 && getNumOfColumns() == 2) {
                for (int i=0; i<getSize(); i++) {
                    if (key.equals(data.get(i).get(0))) {
                        return data.get(i).get(1);
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
        }
        return null;
    }

    public String getFirstValue() {
        return (getSize() > 0 && getNumOfColumns() > 0)? data.get(0).get(0) : null;
    }

    /**
     * A missing row, a null row or a column out of range all yield null.
     */
    public String getValueAt(int row, int col) {
        String res = null;
        try {
            ArrayList<String> rowData = data.get(row);
            if (getSize() > row && rowData != null && rowData.size() > col) {
                res =  rowData.get(col);
            }
        } catch (Exception e) {
        }
        return res;
    }

    public void setValueAt(int row, int col, String value) {
        if (getSize() > row && data.get(row).size() > col) {
            data.get(row).set(col, value);
        }
    }

    /**
     * Inserts first, then removes the old copy, which has shifted down one place when toRow is
     * before fromRow. In [A,B,C], moveRow(2, 0) gives [C,A,B,C] and then [C,A,B]. moveRow(0, 2)
     * gives [A,B,A,C] and then [B,A,C], so a forward move lands one place before toRow.
     */
    public void moveRow(int fromRow, int toRow) {
        if (toRow >= getSize()) { toRow = getSize(); }
        if (fromRow < getSize()) {
            addRow(toRow, data.get(fromRow));
            removeRow( (toRow < fromRow)? (fromRow+1) : fromRow);
        }
    }

    /**
     * Moving up, row i goes from fromStartRow+i to toRow+i: on [A,B,C,D], moveRows(2, 3, 0) gives
     * [C,D,A,B]. Moving down, the block's first row is moved to toRow again and again. With toRow
     * at size each row is appended, so on [A,B,C,D], moveRows(0, 1, 4) gives [C,D,A,B]. A toRow
     * inside the block does nothing.
     */
    public void moveRows(int fromStartRow, int fromEndRow, int toRow) {
        if (toRow >= getSize()) { toRow = getSize(); }
        if (fromStartRow <= fromEndRow && fromEndRow < getSize()) {
            if (toRow < fromStartRow) {
                for (int i=0; i<(fromEndRow-fromStartRow+1); i++) {
                    moveRow(fromStartRow+i, toRow+i);
                }
            } else if (toRow > fromEndRow) {
                for (int i=0; i<(fromEndRow-fromStartRow+1); i++) {
                    moveRow(fromStartRow, toRow);
                }
            }
        }
    }

    public void removeRow(int row) {
        if (getSize() > row) { data.remove(row); }
    }

    public void clear() { data = new ArrayList<ArrayList<String>>(); }

    /**
     * Invalid addresses map to Long.MAX_VALUE, so they sort after every valid one. When both rows
     * are invalid, each needs a column 1.
     */
    public void sortByIpaddr() {
        Collections.sort(data, (a, b) -> {
            long addr1 = IPtoInt(a.get(0));
            long addr2 = IPtoInt(b.get(0));

            if (addr1 == Long.MAX_VALUE && addr2 == Long.MAX_VALUE) {
                // ip가 유효하지 않을 경우에는 remark으로 정렬
                return a.get(1).compareTo(b.get(1));
            } else if (addr1 < addr2) {
                return -1;
            } else if (addr1 > addr2) {
                return 1;
            } else {
                return 0;
            }
        });
    }

    private long IPtoInt(String ipAddress) {
        String[] octets = ipAddress.split("\\.");
        if (octets.length == 4) {
            byte[] bin = new byte[4];
            try {
                for (int i=0; i<bin.length; i++) {
                    int octet = Integer.parseInt(octets[i]);
                    // an octet outside 0-255 makes the address invalid rather than wrapping
                    if (octet < 0 || octet > 255) return Long.MAX_VALUE;
                    bin[i] = (byte) octet;
                }
                return ((long) (bin[0] & 0xff) << 24) | ((bin[1] & 0xff) << 16) | ((bin[2] & 0xff) << 8) | (bin[3] & 0xff);
            } catch (Exception e){}
        }
        return Long.MAX_VALUE;
    }
}
