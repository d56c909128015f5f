/*
 * One object serves JTable as both cell renderer and cell editor, drawing and editing cells with
 * two separate TextBoxCellPanel instances. Pressing Enter in the editor's text field ends editing,
 * which notifies the listeners kept in this class's own list, and JTable then reads the typed text
 * through getCellEditorValue. When rendering column 3 of an AlertTabModel, the text field is shown
 * only if column 4 of the same row is non-empty.
 */
package com.meldevik.util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class CellPanelEditAndRender extends AbstractCellEditor implements TableCellEditor, TableCellRenderer
{
    /**
     * JTable reuses the renderer component to paint every cell, so it is kept apart from the
     * editor; otherwise painting other cells would overwrite the text being typed.
     */
    private TextBoxCellPanel renderer = null;
    private TextBoxCellPanel editor = null;
    /**
     * Raw list used by the add and remove overrides below; a listener added twice is notified
     * twice, and remove drops only its first occurrence.
     */
    List IListeners = new ArrayList();
    /**
     * A single event, with this object as its source, is reused for every notification.
     */
    private final ChangeEvent ev = new ChangeEvent(this);

    public CellPanelEditAndRender(int textBoxColumnSize)
    {
        renderer = new TextBoxCellPanel(textBoxColumnSize);
        editor = new TextBoxCellPanel(textBoxColumnSize);
        // A JTextField fires an action event when Enter is pressed, which commits the edit.
        editor.getTextField().addActionListener(new ActionListener()
        {
            @Override
			public void actionPerformed(ActionEvent e)
            {
                CellPanelEditAndRender.this.stopCellEditing();
            }
        });
    }

    @Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
        // The value must be non-null; its text is trimmed before editing starts.
        editor.setText(value.toString().trim());
        return editor;
    }

    @Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        // Column and row are passed straight to the model's getValueAt as given.
        if (column == 3)
        {
            TableModel m = table.getModel();
            if (m instanceof AlertTabModel)
            {
                AlertTabModel model = (AlertTabModel)m;
                String val = model.getValueAt(row, 4).toString();
                if (val.equals(""))
                {
                    // The shared renderer keeps its last visibility, so both branches must set it
                    // for each painted cell.
                    renderer.getTextField().setVisible(false);
                }
                else
                {
                    renderer.getTextField().setVisible(true);
                }
            }
        }
        renderer.setText(value.toString().trim());
        return renderer;
    }

    @Override
	public Object getCellEditorValue()
    {
        return editor.getText();
    }

    @Override
	public boolean isCellEditable(EventObject ev)
    {
        // Any event, including a single click, starts editing.
        return true;
    }

    @Override
	public boolean stopCellEditing()
    {
        // Listeners are notified in the order they were added, and editing is never refused.
        for (int i = 0; i < IListeners.size(); i++)
        {
            ((CellEditorListener)IListeners.get(i)).editingStopped(ev);
        }
        return true;
    }

    @Override
	public void addCellEditorListener(CellEditorListener l)
    {
        IListeners.add(l);
    }

    @Override
	public void removeCellEditorListener(CellEditorListener l)
    {
        IListeners.remove(l);
    }
}
