// Part of the working replacement for the Bluetooth receipt printer vendor's SDK: a table whose
// header and rows are split on sep, each cell padded to its column's width in printer columns
// (a CJK character, two bytes in GBK, takes two), one line each.
package com.printer.sdk;

import java.util.regex.Pattern;

public class Table {
    private final String sep;
    private final int[] widths;
    private final StringBuilder lines = new StringBuilder();

    public Table(String column, String sep, int[] widths) {
        this.sep = sep;
        this.widths = widths;
        addRow(column);
    }

    public void addRow(String row) {
        String[] cells = row.split(Pattern.quote(sep), -1);
        for (int i = 0; i < cells.length; i++) {
            lines.append(cells[i]);
            int width = i < widths.length ? widths[i] : 0;
            for (int n = cells[i].getBytes(PrinterInstance.GBK).length; n < width; n++) {
                lines.append(' ');
            }
        }
        lines.append('\n');
    }

    @Override
    public String toString() {
        return lines.toString();
    }
}
