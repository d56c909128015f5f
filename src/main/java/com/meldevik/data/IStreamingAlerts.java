/*
 * Contract for a live alert feed: between start and stop its callbacks receive configuration
 * changes and row batches, and it exposes the config, window name and columns.
 */
package com.meldevik.data;

import java.util.List;

public interface IStreamingAlerts {

	public interface Callbacks {
		void streamingAlertsConfig(IStreamingAlerts source);
		
		void streamingAlertsData(List<RowData> rows, IStreamingAlerts source);
	}

	public void setCallbacks(Callbacks callbacks);
	
	public void start();
	public void stop();
	
	public String getConfig();
	public String getWindowName();
	public List<ColumnInfo> getColumns();
	
	void sendRowData(List<RowData> row);
}
