/*
 * Contract for a top-list window whose callbacks receive rows with their oldest and newest alert
 * times, plus status changes. Its settings are read as a TopListInfo holding the config, window
 * name, server sort and columns.
 */
package com.meldevik.data;

import java.util.Date;
import java.util.List;

public interface ITopList {
	public static class TopListInfo {
		private String config;
		private String windowName;
		public String getConfig() {
			return config;
		}
		public void setConfig(String config) {
			this.config = config;
		}
		public String getWindowName() {
			return windowName;
		}
		public void setWindowName(String windowName) {
			this.windowName = windowName;
		}
		private String serverSort;
		private List<ColumnInfo> columns;
		public String getServerSort() {
			return serverSort;
		}
		public void setServerSort(String serverSort) {
			this.serverSort = serverSort;
		}
		public List<ColumnInfo> getColumns() {
			return columns;
		}
		public void setColumns(List<ColumnInfo> columns) {
			this.columns = columns;
		}
		public boolean sameColumns(List<ColumnInfo> columns) {
			return ColumnInfo.equal(columns, this.columns);
		}

		
		/**
		 * Appends each column's internal code after the window name, e.g. TopListInfo(Config="a",
		 * WindowName="b", Price, Volume). It iterates the columns, so they must be set before this
		 * is called.
		 */
		public String toString() {
			StringBuilder result = new StringBuilder();
			result.append("TopListInfo(Config=\"");
			result.append(getConfig());
			result.append("\", WindowName=\"");
			result.append(getWindowName());
			result.append('"');
			for (ColumnInfo column : getColumns()) {
				result.append(", ");
				result.append(column.getInternalCode());
			}
			result.append(')');
			return result.toString();
		}
	}
	public interface Callbacks {
		public void onTopListData(
				List<RowData> rows,
				Date oldestAlert,
				Date newestAlert,
				ITopList source);
		
		public void onTopListStatus(ITopList source);
	}
	
	public void setCallbacks(Callbacks value);
	
	
	public void start();
	public void stop();
	
	public TopListInfo getTopListInfo();
}
