/*
 * A table in which a category header row has CATEGORY in column 0 and the category name in column
 * 1. The rows after it, up to the next header, belong to that category. The two methods find such
 * a block and move it as one piece with SimpleTable.moveRows.
 */
package kr.co.torrorex.wol.cgi;

public class CategorizedTable extends SimpleTable {
	private static final long serialVersionUID = 1L;
    public static final String CATEGORY = "__[Category]";

    /**
     * The search compares column 1 of every row, not just headers. When nothing matches, start and
     * end stay 0, and moveRows(0, 0, 0) does nothing. The block ends at the row before the next
     * header, or at the last row.
     */
    public void moveCategoryToFirst(String category) {
        if (category == null) return;
        int end = 0;
        int start = 0;
        loop: for (int i=0; i<getSize(); i++) {
            if (category.equals(getValueAt(i, 1))) {
                start = i;
                end = getSize()-1;
                for (int j=i+1; j<getSize(); j++) {
                    if (CategorizedTable.CATEGORY.equals(getValueAt(j, 0))) {
                        end = j-1;
                        break loop;
                    }
                }
                break;
            }
        }
        moveRows(start, end, 0);
    }

    /**
     * A target of getSize() appends the block after the last row, keeping its order. Nothing
     * happens when no row matches.
     */
    public void moveCategoryToEnd(String category) {
        if (category == null) return;
        for (int i=0; i<getSize(); i++) {
            if (category.equals(getValueAt(i, 1))) {
                int end = getSize()-1;
                for (int j=i+1; j<getSize(); j++) {
                    if (CategorizedTable.CATEGORY.equals(getValueAt(j, 0))) {
                        end = j-1;
                        break;
                    }
                }
                moveRows(i, end, getSize());
                return;
            }
        }
    }

}
