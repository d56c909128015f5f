package com.meldevik.gui.oddsmaker;

import com.meldevik.data.ColumnInfo;
import com.meldevik.util.RowDataTable;
import com.meldevik.util.RowDataTableModel;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

public class PerformanceResultsTable extends RowDataTable implements MouseListener
{
	/**
	 * Table listeners are notified of the results generating the double click.
	 */
	private final List<PerformanceTableListener> tableListeners = new ArrayList<PerformanceTableListener>();

	/**
	 * Table listeners can register to be notified of each result that is double clicked.
	 */
	public void addListener(PerformanceTableListener toAdd) 
	{
        tableListeners.add(toAdd);
    }

	/**
	 * PerformanceResults used to make this table.
	 * 
	 * This allows us to match a selected RowData to the actual PerformanceResult being described by each row.
	 */
	private List<PerformanceResult> performanceResults = new ArrayList<PerformanceResult>();
	
	public PerformanceResultsTable()
	{
		super();
	}

	
	/**
	 * Only this constructor registers the double-click handler; the public no-argument one leaves
	 * double clicks unheard.
	 */
	PerformanceResultsTable(RowDataTableModel performanceTableModel, ArrayList<ColumnInfo> columns)
	{
		super(performanceTableModel, columns);
		addMouseListener(this);
	}

	
	/**
	 * Remember the PerformanceResults that were used to generate this table model.
	 * 
	 * This allows us to match a selected RowData to the actual PerformanceResult being described by each row.
	 * The incoming objects should match the rows created by PerformanceResult.toRowData().
	 */
	public void setPerformanceResults(List<PerformanceResult> performanceResults)
	{
		// The list is kept by reference, not copied, and its index order must match the model's
		// row order for double clicks to find the right result.
		this.performanceResults = performanceResults;
	}
	
	/**
	 * Get the original list of PerformanceResults that were used to generate this table.
	 */
	public List<PerformanceResult> getPerformanceResults()
	{
		return this.performanceResults;
	}
	
	@Override
	public void mousePressed(MouseEvent e)
	{
		// Unused mouse events; the call has no effect beyond satisfying the interface.
		e.toString();
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		e.toString();
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
		e.toString();
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
		e.toString();
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		// Fires on the second and every later click of a rapid series, so a triple click notifies
		// listeners twice.
		if (e.getClickCount() >= 2)
		{
			if (e.getComponent() instanceof PerformanceResultsTable)
			{
				// Uses the selected view row as a list index. With no selection nothing is
				// notified; a sorted or filtered view can point at the wrong result.
				int selectedRow = this.getSelectedRow();
				if (selectedRow < 0)
				{
					return;
				}
				PerformanceResult result = this.performanceResults.get(selectedRow);
				for(PerformanceTableListener listener : this.tableListeners)
				{
					listener.PerformanceResultDoubleClicked(result);
				}
			}
		}
	}
}
