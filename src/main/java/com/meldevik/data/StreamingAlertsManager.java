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
import org.w3c.dom.NodeList;

/**
 * Contains the client side of the implementation of the COM like StreamingAlerts
 * object.
 * 
 * Provides access to the StreamingAlerts object.  It offers station specific hooks
 * to notify your code when messages arrive from the server.
 */
public class StreamingAlertsManager {
    
    private static final Logger logger = Logger.getLogger(StreamingAlertsManager.class.getName());
    
    /**
     * The implementation of the StreamingAlerts interface, {@see IStreamingAlerts}
     */
    private static class StreamingAlertsImpl implements IStreamingAlerts {
        
        /**
         * Shared by all instances and only changed under the class lock, so ids are unique within
         * this process even when windows are built on different threads.
         */
        static private long lastId = 0;
        /**
         * Some unique identifier, only used on the client -- not on the server.
         */
        private final String id;
        
        public String getConfig() {
            return config;
        }
        private String config;  
        
        public String getWindowName() {
            return windowName;
        }
        private String windowName;
        
        public List<ColumnInfo> getColumns() {
            return columns;
        }
        private List<ColumnInfo> columns;
        
        public void setCallbacks(IStreamingAlerts.Callbacks callback) {
            streamingAlertsCallbacks = callback;
        }
        IStreamingAlerts.Callbacks streamingAlertsCallbacks;
        
        /**
         * True if we received data for this alert.  False if we only received
         * the first status message.
         */
        private boolean dataPresent = false;
        
        /**
         * Our harness.
         */
        private final StreamingAlertsManager manager;
        
        /**
         * Create the object and assign it a unique ID, {@link #id}.
         * @param config Currently, this takes a long form query.
         */
        public StreamingAlertsImpl(String config, StreamingAlertsManager manager) {
            synchronized (StreamingAlertsImpl.class) {
                ++lastId;
                id = "SA" + Long.toString(lastId);
            }
            this.config = config;
            this.manager = manager;
        }
        
        /**
         * Send a start or status request to the sever.  Respond asynchronously to
         * the return.
         * Called from a time other than the constructor, this will cause the 
         * window to be redefined.  The new definition may replace the original
         * call completely.
         * @param serverConnection 
         */
        public void sendConfig(TalkWithServer serverConnection) {
            TalkWithServer.IResponseListener response = new TalkWithServer.IResponseListener() {
              public void onResponse(byte[] body, Object unused)  {
                  response(body, unused);
              }  
            };
            // skip_history is "1" only after at least one non-empty batch of rows has arrived for
            // this window, and "0" before that.
            serverConnection.sendMessage(
                TalkWithServer.createMessage(
                        "command",              "set_config_info",
                        "window_id",            id,
                        "long_form",            config,
                        "custom_columns",       1,
                        "non_filter_columns",   1,
                        "skip_history",         dataPresent?"1":"0"),
                response);
        }
        

        /**
         * Returns without updating anything or calling back if the body is not XML, or has no
         * STATUS or no COLUMNS element.
         */
        private void response(byte[] body, Object unused) {
            Element wholeFile = XmlHelper.get(body);
            if (wholeFile==null) 
                return;
            Element status = XmlHelper.findElement(wholeFile, "STATUS");
            if (status == null)
                return;
            XmlHelper.getStringAttribute(status, "PROPERTY", "", "CLIENT_COOKIE");
            String shortForm = XmlHelper.getStringAttribute(status, "SHORT_FORM", "");
            String newWindowName = XmlHelper.getStringAttribute(status, "WINDOW_NAME", "");
            // Only element children become columns; whitespace text nodes between them are
            // skipped.
            List<ColumnInfo> newColumns = new ArrayList<ColumnInfo>();
            Element columnsNode = XmlHelper.findElement(status, "COLUMNS");
            if (columnsNode == null)
                return;
            for (int i=0; i<columnsNode.getChildNodes().getLength(); ++i) {
                if (columnsNode.getChildNodes().item(i) instanceof Element)
                    newColumns.add(new ColumnInfo((Element)(columnsNode.getChildNodes().item(i))));
            }
            if (!shortForm.equals(config) || !newWindowName.equals(windowName) || columns!=newColumns) {
                config = shortForm;
                windowName = newWindowName;
                // Stored read-only so callers of getColumns cannot change the window's column
                // list.
                columns = Collections.unmodifiableList(newColumns);
                // Read the callback field once into a local so a concurrent setCallbacks cannot
                // clear it between the null check and the call.
                IStreamingAlerts.Callbacks callbacks = streamingAlertsCallbacks;
                if (null != callbacks) {
                    try {
                        // Exceptions thrown by client code are logged and swallowed so they never
                        // reach the connection thread that delivered the reply.
                        callbacks.streamingAlertsConfig(this);
                    } catch (Exception ex) {
                        logger.warn("exception in callback", ex);
                    }
                }                
            }
        }
        
        /**
         * Convert an Element to an instance of RowData.  The XML should be 
         * in the following form.
         * "<A Hjdkl=aslkdlkj Hjdkl=aslkdlkj Hjdkl=aslkdlkj \> "
         * Keys will always be text Strings and values will thoughtfully
         * be text Strings with the appropriate contents.  
         */
        private static RowData decodeAlert(Element asXml) {
            RowData result = new RowData();
            NamedNodeMap map = asXml.getAttributes();
            for (int i=0; i<map.getLength(); ++i) {
                // Each attribute becomes one map entry, name to value; XML forbids repeated
                // attribute names, so no entry overwrites another.
                result.getData().put(map.item(i).getNodeName(), map.item(i).getNodeValue());
            }
            return result;
        }
        
        /**
         * Convert an Element to a list of RowData.  The XML should be in the
         * following form.
         * <pre>
         *   &lt;blah parent=thingy\>
         *      &lt;A Hjdkl=aslkdlkj\> 
         *      &lt;A Hjdkl=aslkdlkj\>
         *      &lt;A Hjdkl=aslkdlkj\> 
         *   &lt;/blah\>
         * </pre>
         */
        private static List<RowData> decodeAlerts(Element asXml) {
            List<RowData> result = new ArrayList<RowData>();
            NodeList children = asXml.getChildNodes();
            // Walks the children last to first, so the list is in reverse document order: children
            // A1, A2, A3 yield [A3, A2, A1].
            for (int i=children.getLength()-1; i>=0; --i) {
                if (children.item(i) instanceof Element)
                    result.add(decodeAlert((Element)children.item(i)));
            }
            return result;
        }
               

        /**
         * Called from "outside".
         * Decodes the children in reverse order and passes them to the client callback.
         * @param asXml <blah parent=thingy\>
         *                  <A Hjdkl=aslkdlkj\> 
         *                  <A Hjdkl=aslkdlkj\>
         *                  <A Hjdkl=aslkdlkj\> 
         *              </blah\>
         */
        public void sendAlerts(Element asXml) {
            IStreamingAlerts.Callbacks callbacks = streamingAlertsCallbacks;
            if (null != callbacks) {
                try {
                    List<RowData> asList = decodeAlerts(asXml);
                    // Once true this stays true; an empty batch never clears it, so later resends
                    // keep asking to skip history.
                    dataPresent = dataPresent || asList.size()>0;
                    callbacks.streamingAlertsData(asList, this);
                } catch (Exception ex) {
                    logger.warn("Exception in callback.", ex);
                }
            }
        }
        
        /**
         * Called from "outside".
         * Call client callback.
         * @param rowData 
         */
        public void sendRowData(List<RowData> rowData) {
            IStreamingAlerts.Callbacks callbacks = streamingAlertsCallbacks;
            if (null != callbacks) {
                try {
                    callbacks.streamingAlertsData(rowData, this);
                } catch (Exception ex) {
                    logger.warn("Exception in callback.", ex);
                }
            }
        }

        /**
         * Start collecting data for this object.  Flags this object as one that
         * should receive new data and sends the configuration to the server if
         * there is currently a connection.
         */
        private boolean started = false;
        public void start() {
            int count;
            TalkWithServer serverConnection;
            // Registration and reading the connection happen under the manager mutex, but
            // sendConfig runs after the lock is released. With no connection yet, onConnection
            // later sends the config for every registered window.
            synchronized (manager.mutex) {
                assert !started : "Only call StreamingAlerts.start() once per object.";
                started = true;
                manager.windows.put(id, this);
                count = manager.windows.size();
                serverConnection = manager.serverConnection;
            }
            if (null != serverConnection) {
                sendConfig(serverConnection);
            }
            logger.info("↑ " + count + " alert windows.");
        }
        
        /**
         * Stop collecting data for this object.  If there is 
         * a current connection, sends a remove instruction to the server.
         */
        public void stop() {
            // The manager removes the window and sends the remove message only while a connection
            // exists.
            manager.cancelById(id);
            started = false;
        }       
    }
    
    StreamingAlertsManager(
            ConnectionLifeCycle connectionLifeCycle, 
            LoginManager loginManager) {
        resetCutOffTime();
        this.loginManager = loginManager;
        this.connectionLifeCycle = connectionLifeCycle;
        connectionLifeCycle.addConnectionCallback(
                new ConnectionLifeCycle.ConnectionCallback() {
                
            /**
             * New connection.  Notify all open alerts and get alerts
             */
            @Override
            public void onConnection(
                    ConnectionLifeCycle source, 
                    TalkWithServer serverConnection) {
                // Any status other than Full drops the stored connection, so start and cancelById
                // send nothing until a full connection arrives.
                if (source.getStatus()!=ConnectionLifeCycle.ConnectionStatus.Full) {
                    synchronized (mutex) {
                        StreamingAlertsManager.this.serverConnection = null;
                    }
                    return;
                }
                // A fresh connection gets the full 12 seconds before the timer may reset it.
                resetCutOffTime();
                synchronized (mutex) {
                    StreamingAlertsManager.this.serverConnection = serverConnection;
                    // Every registered window resends its config on the new connection, under the
                    // mutex so a concurrent start or stop cannot change the map mid-loop.
                    for (StreamingAlertsImpl alerts : windows.values()) {
                        alerts.sendConfig(serverConnection);
                    }
                }
                // Starts the get_alerts polling chain for this connection.
                sendGetA(serverConnection);
            }
        });
        connectionLifeCycle.addTimerCallback(new ConnectionLifeCycle.TimerCallback() {
            /**
             * Watch for a timeout (starved) SteamingAlerts or 'A' channel.  Shutdown & reopen.
             */
            @Override
            public void onTimer(ConnectionLifeCycle source) {
                if (source.getStatus()!=ConnectionLifeCycle.ConnectionStatus.Full) {
                    return;
                }
                Date now = new Date();
                // Fires when no parsed get_alerts reply has reset the deadline for 12 seconds;
                // after the soft reset the deadline is re-armed so the reset is not repeated on
                // every tick.
                if (now.getTime() >= cutOffTime.getTime()) {
                    connectionLifeCycle.softReset("timeout in StreamingAlertsManager");
                    resetCutOffTime();
                }
            }
        });
    }
    
    /**
     * Create an alerts object for the given configuration.
     */
    public IStreamingAlerts getAlerts(
                String config) {
        return new StreamingAlertsImpl(config, this);
    }

    /**
     * Goal: All of the slow server interaction is done asynchronously.
     * This object is allowed to start and stop listening at any time.
     * All fields are protected by this object's mutex. 
     */
    private final Object mutex = new Object();
    
    /**
     * A map of windows (IDs) to windows (objects).
     */
    private final Map<String, StreamingAlertsImpl> windows = 
        new HashMap<String, StreamingAlertsImpl>();
    
    private final ConnectionLifeCycle connectionLifeCycle;
    private final LoginManager loginManager;
    
    /**
     * The server connection, or null if none.  Protected by this object's mutex.
     * Set back to null when the connection is dropped.
     */
    TalkWithServer serverConnection;
    
    /**
     * Send a get alerts to the server.  Asynchronous.  Schedules the next request
     * once the current request is processed.
     * @param serverConnection 
     */
    private void sendGetA(TalkWithServer serverConnection) {
        final TalkWithServer.IResponseListener getAResponse = new TalkWithServer.IResponseListener() {
            public void onResponse(byte[] body, Object clientId)  {
                // A reply that does not parse ends the polling chain: no deadline reset and no
                // next request, so the timer eventually forces a soft reset.
                Element wholeFile = XmlHelper.get(body);
                if (null==wholeFile)
                    return;
                resetCutOffTime();
                for (Element windowData : XmlHelper.getChildElements(wholeFile, "DATA")) {
                    StreamingAlertsImpl window = null;
                    synchronized (mutex) {
                        // Data for an id no longer in the map is counted and dropped; the window
                        // may have been stopped while this request was in flight.
                        String id = XmlHelper.getStringAttribute(windowData, "ID", "");
                        if (windows.containsKey(id))
                            window = windows.get(id);
                    }
                    if (null==window) {
                        ++deletedWindowDataCount;
                    } else {
                        window.sendAlerts(windowData);
                    }
                }
                
                String lastAlertId = XmlHelper.getStringAttribute(wholeFile, "LAST_ID", null, "RESTART");
                if (null != lastAlertId) {
                    loginManager.setLastAlertId(lastAlertId);
                }
                // The next poll is sent only after this reply is handled, so at most one
                // get_alerts request is outstanding per connection.
                sendGetA(serverConnection);
            }
        };
        serverConnection.sendMessage(
                TalkWithServer.createMessage("command", "get_alerts"), 
                getAResponse, 
                false, 
                serverConnection
            );
    }
    /**
     * Count of data received for windows that are no longer registered.
     */
    private int deletedWindowDataCount = 0;
    
    /**
     * Unregister and unsubscribe the alerts with the given ID.
     * @param id 
     */
    private void cancelById(String id)   {
        int count;
        synchronized (mutex) {
            windows.remove(id);
            // The remove message is sent only while connected, and under the mutex so it cannot
            // interleave with a connection change.
            if (null != serverConnection)
                serverConnection.sendMessage(TalkWithServer.createMessage(
                    "command",                "remove_config_info",
                    "window_id",              id));
            count = windows.size();
        }
        logger.info("↓ " + count + " alert windows.");
    }
    
    /**
     * Deadline is now plus 12000 ms, e.g. 10:00:00.000 gives 10:00:12.000.
     */
    private void resetCutOffTime() {
        cutOffTime = new Date();
        cutOffTime.setTime(cutOffTime.getTime() + 12000);
    }
    
    Date cutOffTime;
}
