/*
 * A TableColumn carrying its ColumnInfo, which the column model and RowDataTable read for headers,
 * renderers and size hints, plus a prefer-text flag copied into column state.
 */
package com.meldevik.util;

import com.meldevik.data.ColumnInfo;

import javax.swing.table.TableColumn;

public class RowDataTableColumn extends TableColumn {
    public ColumnInfo columnInfo;
    private boolean preferText = false;

    public RowDataTableColumn(ColumnInfo columnInfo) {
        this.columnInfo = columnInfo;
    }

    public void setPreferText(boolean preferText) {
        this.preferText = preferText;
    }

    public boolean getPreferText() {
        return preferText;
    }
}
