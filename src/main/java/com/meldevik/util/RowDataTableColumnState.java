/*
 * Holds a column's prefer-text flag, width and internal code, taken from a live RowDataTableColumn
 * or read from an XML element's TEXT, WIDTH and CODE attributes, and writes them back with saveTo
 * so column layout can be stored and restored.
 */
package com.meldevik.util;

import org.w3c.dom.Element;

public class RowDataTableColumnState {
    private boolean preferText;

    public boolean isPreferText() {
        return preferText;
    }

    public void setPreferText(boolean preferText) {
        this.preferText = preferText;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    private int width;
    private String internalCode;

    /**
     * Leaves the width at 0, text not preferred and the code null until the setters fill them.
     */
    public RowDataTableColumnState() {
    }

    public RowDataTableColumnState(RowDataTableColumn column) {
        preferText = column.getPreferText();
        // The column's current width, not its preferred width.
        width = column.getWidth();
        internalCode = column.columnInfo.getInternalCode();
    }

    public RowDataTableColumnState(Element description) {
        // Missing attributes give text not preferred, width 0 and an empty code.
        preferText = XmlHelper.getBooleanAttribute(description, "TEXT", false);
        width = XmlHelper.getIntAttribute(description, "WIDTH", 0);
        internalCode = XmlHelper.getStringAttribute(description, "CODE", "");
    }

    public void saveTo(Element description) {
        // TEXT is written only when true; a missing TEXT reads back as false.
        if (preferText) {
            XmlHelper.setAttribute(description, "TEXT", preferText);
        }

        // A negative width is not written, so it reads back as 0.
        if (width >= 0) {
            XmlHelper.setAttribute(description, "WIDTH", width);
        }

        XmlHelper.setAttribute(description, "CODE", internalCode);
    }

    public String getInternalCode() {
        return internalCode;
    }

    public void setInternalCode(String internalCode) {
        this.internalCode = internalCode;
    }
}
