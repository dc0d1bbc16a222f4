/*
 * Mutable collector of raw lines and token rows; the getters return read-only views that still
 * reflect later additions.
 */
package solsara;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collected lines and rows of string tokens.
 */
public final class TextTable {

    private final List<String>         lines;
    private final List<List<String>> rows;

    public TextTable() {
        this.lines = new ArrayList<>();
        this.rows = new ArrayList<>();
    }

    public List<String> getLines() { return Collections.unmodifiableList(lines); }

    public void addLine(String line) { lines.add(line); }

    public List<List<String>> getRows() { return Collections.unmodifiableList(rows); }

    /**
     * The row list is stored as given rather than copied, so the caller's later changes to it
     * appear here.
     */
    public void addRow(List<String> row) { rows.add(row); }

    public int getRowCount() { return rows.size(); }
}
