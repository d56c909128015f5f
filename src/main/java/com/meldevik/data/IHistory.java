/*
 * Lifecycle of one paged history request: start it, receive rows and status through callbacks, and
 * stop it.
 */
package com.meldevik.data;

import java.util.List;

public interface IHistory {

	public interface Callbacks {
		public void onHistoryData(
			List<RowData> rows,
			IHistory source);
	
		public void onHistoryStatus(IHistory source);
	}

	public void setCallbacks(Callbacks callbacks);
	
	/**
	 * MoreAvailable means a finished page left a restart point; Done means none remains.
	 */
	public enum HistoryDisposition {
		NotSent,
		Working,
		MoreAvailable,
		Done
	}

	public HistoryDisposition getHistoryDisposition();	
	public boolean canStart();	
	
	public void start();
	public void stop();
	
	public String getConfig();
	public String getWindowName();
	public List<ColumnInfo> getColumns();
	
}
