/*
 * A TableColumn that also carries, in a public field, the ColumnInfo describing it.
 */
package com.meldevik.util;

import com.meldevik.data.ColumnInfo;

import javax.swing.table.TableColumn;

public class CustomColumn extends TableColumn
{
    public ColumnInfo columnInfo;

    public CustomColumn(ColumnInfo columnInfo) 
    {
        super();
        this.columnInfo = columnInfo;
    }
}
