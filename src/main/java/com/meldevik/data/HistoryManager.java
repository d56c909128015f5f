/*
 * Runs paged requests for past alerts, one window per request, over the current server connection.
 * A caller gets a history object, sets callbacks and calls start, which registers it under its
 * window id and sends a set_config_info command. The first request on a connection also opens a
 * shared history_listen channel whose replies are routed by WINDOW attribute to the matching
 * history. Row batches carry a restart id; a finished message moves the history to Done or
 * MoreAvailable, and a later start resumes from that id. On each new connection every registered
 * history is sent again.
 */
package com.meldevik.data;

import com.meldevik.serverconnection.TalkWithServer;
import com.meldevik.util.XmlHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class HistoryManager {
	private static final Logger logger = Logger.getLogger(HistoryManager.class.getName());
	
	/**
	 * Caller-filled parameters; an unset maxCount falls back to the per-request maximum of 1000
	 * when the history is created.
	 */
	public static class HistoryRequest {
		private String config;
		private Date startTime;
		private Date endTime;
		private Integer maxCount;
		public static final int DEFAULT_COUNT = 1000;
		public String getConfig() {
			return config;
		}
		public void setConfig(String config) {
			this.config = config;
		}
		public Date getStartTime() {
			return startTime;
		}
		public void setStartTime(Date startTime) {
			this.startTime = startTime;
		}
		public Date getEndTime() {
			return endTime;
		}
		public void setEndTime(Date endTime) {
			this.endTime = endTime;
		}
		public Integer getMaxCount() {
			return maxCount;
		}
		public void setMaxCount(Integer maxCount) {
			this.maxCount = maxCount;
		}
	}
	
	private static class HistoryImpl implements IHistory {
		/**
		 * Counter shared by all instances and guarded by the class lock, giving window ids HA1,
		 * HA2 and so on.
		 */
		private static long _lastId = 0;
		private final String _id;
		private HistoryManager _manager;
		
		private String config;
		private String windowName;
		private List<ColumnInfo> columns;

		
		
		private int _maxCount;
		private String _startId = "";
		private Date _startTime;
		private Date _endTime;
		
		/**
		 * Rows asked for per request, clamped to 1..1000.
		 */
		private final int _perRequestCount;
		private final static int MAX_PER_REQUEST_COUNT = 1000;
		
		IHistory.Callbacks callbacks;
		
		private HistoryDisposition historyDisposition = HistoryDisposition.NotSent;
		private Element _unknownMessageTypeDebug;

		public HistoryImpl(HistoryRequest request, HistoryManager manager) {
			synchronized (HistoryImpl.class) {
				_lastId++;
				_id = "HA"+Long.toString(_lastId);
			}

			config = request.getConfig();
			_startTime = request.getStartTime();
			_endTime = request.getEndTime();
			_manager = manager;
			int perRequestCount;
			// A null maxCount fails on unboxing and is caught, giving 1000; after that 5000 clamps
			// to 1000, and 0 or a negative value clamps to 1.
			try {
				perRequestCount = request.getMaxCount();
			} catch (Exception ex) {
				perRequestCount = MAX_PER_REQUEST_COUNT;
			}
			if (perRequestCount > MAX_PER_REQUEST_COUNT) {
				perRequestCount = MAX_PER_REQUEST_COUNT;
			} else if (perRequestCount < 1) {
				perRequestCount = 1;
			}
			_perRequestCount = perRequestCount;
		}
		
		/**
		 * Builds the command as alternating key/value items. A restart id from earlier data takes
		 * precedence over the start time; the end time and row limit are always sent. Both start
		 * and the connection callback call this under the manager's mutex, which also covers
		 * openChannel's flag.
		 */
		public void sendRequestNow(){
			List<Object> message = new ArrayList<Object>();
			message.add("command");
			message.add("set_config_info");
			message.add("window_id");
			message.add(_id);
			message.add("long_history");
			message.add("1");
			message.add("long_form");
			message.add(getConfig());
			message.add("custom_columns");

			message.add(1);
			message.add("non_filter_columns");
			message.add(1);
			if (! "".equals(_startId)) {
				message.add("long_history_start_id");
				message.add(_startId);
			} else if (null != _startTime) {
				message.add("long_history_start_time");
				message.add(_startTime);
			}
			if (null != _endTime) {
				message.add("long_history_end_time");
				message.add(_endTime);
			}
			message.add("long_history_max_count");
			message.add(_maxCount);
			// The reply supplies the short config, window name and column list. It is dropped when
			// it comes from a connection other than the current one and the history is no longer
			// Working.
			TalkWithServer.IResponseListener response =  new TalkWithServer.IResponseListener() {
				@Override
				public void onResponse(byte[] body, Object session) {
					synchronized (_manager._mutex) {
						if ((session != _manager._serverConnection) &&
							(historyDisposition != HistoryDisposition.Working)) {
							return;
						}
						Element wholeMessage = XmlHelper.get(body);
						if (null == wholeMessage) {
							return;
						}
						Element status = XmlHelper.findElement(wholeMessage, "STATUS");
						if (status == null) {
							return;
						}
						String shortForm = XmlHelper.getStringAttribute(status, "SHORT_FORM", null);
						if (null != shortForm) {
							setConfig(shortForm);
						}
						setWindowName(XmlHelper.getStringAttribute(status, "WINDOW_NAME", ""));
						List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
						for (Element columnXml : XmlHelper.getChildElements(status, "COLUMNS")) {
							columns.add(new ColumnInfo(columnXml));
						}
						setColumns(Collections.unmodifiableList(columns));
						
					}
				}
			};
			// Opens the shared listen channel at most once per connection before sending.
			_manager.openChannel();
			_manager._serverConnection.sendMessage(TalkWithServer.createMessage(message.toArray()), response, false, _manager._serverConnection);
		}
		
		/**
		 * Requires NotSent or MoreAvailable, checked only by assert. Registering in _windows lets
		 * routed rows reach this history; if no connection exists yet, the connection callback
		 * sends the request later. The status callback runs after the lock is released.
		 */
		@Override
		public void start() {
			synchronized (_manager._mutex) {
				assert(canStart());
				setHistoryDisposition(HistoryDisposition.Working);
				_manager._windows.put(_id, this);
				_maxCount = _perRequestCount;
				if (null != _manager._serverConnection) {
					sendRequestNow();
				}
			}
			
			sendStateChanged();
		}
		
		/**
		 * Always ends in Done, but only a Working history is unregistered, reported to the server
		 * with remove_config_info and passed to the status callback.
		 */
		@Override
		public void stop() {
			boolean wasWorking;
			synchronized (_manager._mutex) {
				wasWorking = historyDisposition==HistoryDisposition.Working; 
				setHistoryDisposition(HistoryDisposition.Done);
				if (wasWorking) {
					_manager._windows.remove(_id);
				}
			}
			if (wasWorking) {
				TalkWithServer serverConnection = _manager._serverConnection;
				if (null != serverConnection) {
					serverConnection.sendMessage(
						TalkWithServer.createMessage("command", "remove_config_info",
							"window_id", _id));
				}
				sendStateChanged();
			}
		}
		
		private void sendStateChanged() {
			if (null != callbacks) {
				try {
					callbacks.onHistoryStatus(this);
				} catch (Exception ex) {
					logger.warn("Exception in onHistoryStatus callback", ex);
				}
			}
		}
		
		/**
		 * Each XML attribute becomes one name/value entry in the row's data map.
		 */
		private static RowData decodeAlert(Element asXml) {
			RowData result = new RowData();
			NamedNodeMap map = asXml.getAttributes();
			for (int i=0; i<map.getLength(); ++i) {
				result.getData().put(map.item(i).getNodeName(), map.item(i).getNodeValue());
			}
			return result;
		}
		
		private static List<RowData> decodeAlerts(Element asXml) {
			List<RowData> result = new ArrayList<RowData>();
			for (Element alertNode : XmlHelper.getChildElements(asXml)) {
				result.add(decodeAlert(alertNode));
			}
			return result;
		}
		
		/**
		 * An alerts message records its RESTART id before handing the rows on, so the last batch's
		 * id decides the next state. On finished, an empty id means Done and any other id means
		 * MoreAvailable. The window is unregistered either way, and the status callback fires only
		 * if the state changed.
		 */
		public void processServerMessage(Element message) {
			String type = XmlHelper.getStringAttribute(message, "TYPE", "");

			if (type.equals("alerts")) {
				_startId = XmlHelper.getStringAttribute(message, "RESTART", "");
				if (null != callbacks) {
					try {
						callbacks.onHistoryData(decodeAlerts(message), this);
					} catch (Exception ex) {
						logger.warn("Exception in onHistoryData callback", ex);
					}
				}
			} else if (type.equals("finished")) {
				boolean stateChanged;
				synchronized (_manager._mutex) {
					HistoryDisposition newDisposition = 
							"".equals(_startId) ? 
									HistoryDisposition.Done :
									HistoryDisposition.MoreAvailable;
					stateChanged = (historyDisposition != newDisposition);
					setHistoryDisposition(newDisposition);
					_manager._windows.remove(_id);
				}
				if (stateChanged) {
					sendStateChanged();
				}
			} else {
				_unknownMessageTypeDebug = message;
			}
		}

		@Override
		public String getConfig() {
			return config;
		}

		private void setConfig(String config) {
			this.config = config;
		}

		@Override
		public String getWindowName() {
			return windowName;
		}

		private void setWindowName(String windowName) {
			this.windowName = windowName;
		}

		@Override
		public List<ColumnInfo> getColumns() {
			return columns;
		}

		private void setColumns(List<ColumnInfo> columns) {
			this.columns = columns;
		}

		@Override
		public HistoryDisposition getHistoryDisposition() {
			return historyDisposition;
		}

		private void setHistoryDisposition(HistoryDisposition historyDisposition) {
			this.historyDisposition = historyDisposition;
		}

		/**
		 * True for NotSent and MoreAvailable, the only states from which start may run.
		 */
		@Override
		public boolean canStart() {
			return historyDisposition == HistoryDisposition.NotSent ||
					historyDisposition == HistoryDisposition.MoreAvailable;
		}

		@Override
		public void setCallbacks(Callbacks callbacks) {
			this.callbacks = callbacks;
		}
	}
	
	public IHistory getHistory(HistoryRequest request) {
		return new HistoryImpl(request, this);
	}
	
	/**
	 * Lock shared with every history for the window map, the connection swap and the channel flag.
	 */
	private final Object _mutex = new Object();
	private final Map<String,HistoryImpl> _windows = new HashMap<String,HistoryImpl>();

	private TalkWithServer _serverConnection;
	private boolean _channelIsOpen;
	
	/**
	 * On each new connection the channel flag is cleared so the next request sends history_listen
	 * again. Every history still registered is re-sent on the new connection.
	 */
	HistoryManager(ConnectionLifeCycle connectionLifeCycle) {
		connectionLifeCycle.addConnectionCallback(
			new ConnectionLifeCycle.ConnectionCallback() {
				@Override
				public void onConnection(ConnectionLifeCycle source,
					TalkWithServer serverConnection) {
					synchronized (_mutex) {
						_channelIsOpen = false;
						_serverConnection = serverConnection;
						for (HistoryImpl history : _windows.values()) {
							history.sendRequestNow();
						}
					}
				}			
			});
	}	
	
	private void openChannel() {
		if (_channelIsOpen) {
			return;
		}
		_channelIsOpen = true;
		
		TalkWithServer.IResponseListener response = new TalkWithServer.IResponseListener() {
			@Override
			public void onResponse(byte[] body, Object clientId) {
				response(body, clientId);
			}
		};
		_serverConnection.sendMessage(TalkWithServer.createMessage("command", "history_listen"), response, true);
	}
	
/**
 * Counts routed data entries whose WINDOW id is no longer registered, such as rows arriving after
 * stop or finished.
 */
int _deletedWindowDataCount = 0;
	
	/**
	 * Each child of a listen reply carries a WINDOW id. The lookup holds the mutex, but the
	 * history processes its data outside it.
	 */
	private void response(byte[] body, Object clientId) {
		Element wholeMessage = XmlHelper.get(body);
		if (null == wholeMessage) {
			return;
		}
		for (Element windowData : XmlHelper.getChildElements(wholeMessage)) {
			HistoryImpl window = null;
			synchronized (_mutex) {
				String id = XmlHelper.getStringAttribute(windowData, "WINDOW", "");
				if (_windows.containsKey(id)) {
					window = _windows.get(id);
				}
			}
			if (null == window) {
				++_deletedWindowDataCount;
			} else {
				window.processServerMessage(windowData);
			}
		}
	}
}
