package com.meldevik.data;

import com.meldevik.serverconnection.ServerFormats;
import com.meldevik.serverconnection.TalkWithServer;
import com.meldevik.util.XmlHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Contains the client side of the implementation of the COM like TopList
 * object.
 * Provides access to the TopList object.  It offers station specific hooks
 * to notify your code when messages arrive from the server.
 */
public class TopListManager {
    private static final Logger logger = Logger.getLogger(TopListManager.class.getName());
    
    /**
     * Goal: All of the slow server interaction is done asynchronously.
     * This object is allowed to start and stop listening at any time.
     * All fields are protected by this object's mutex. 
     */
    private final Object mutex = new Object();
    private final HashMap<String, TopListImpl> windows = new HashMap<>();
    private TalkWithServer serverConnection;
    private final ConnectionLifeCycle connectionLifeCycle;
    private boolean channelIsOpen;

    /**
     * Implements the TopList interface.
     */
    private static class TopListImpl implements ITopList {
        ITopList.Callbacks topListCallbacks;
        public void setCallbacks(ITopList.Callbacks callback) {
            topListCallbacks = callback;
        }
        
        /**
         * Partial goal: All window IDs should be unique for all time given
         * the same ID will be used to manage subscriptions to data.
         */
        private static Long lastId = new Long(0);
        
        /**
         * Some unique identifier, only used on the client -- not on the server.
         */
        private final String id;
        
        /**
         * the the current XML long form query for this window.
         */
        private String request;     
        
        @Override
        public ITopList.TopListInfo getTopListInfo() {
            return topListInfo;
        }
        /**
         * The most recent server response.
         */
        private ITopList.TopListInfo topListInfo;
        
        /**
         * Our harness.
         */
        private final TopListManager manager;
        
        /**
         * Create the object and assign it a unique ID, {@link #id}.
         * @param request  The XML long from etc.
         */
        public TopListImpl(String request, TopListManager manager)    {
            synchronized(TopListImpl.class) {
                ++lastId;
                id = "TL" + lastId.toString();
            }
            this.request = request;
            this.manager = manager;
        }
        
        /**
         * Send a start request to the sever, opening the listening channel
         * first if needed.  Responses arrive asynchronously on that channel.
         */
        public void sendRequestNow()  {
            List<Object> message = new ArrayList<>();
            message.add("command");
            message.add("top_list_start");
            message.add("window_id");
            message.add(id);
            message.add("long_form");
            message.add(request);
            message.add("non_filter_columns");
            message.add(1);
            // Opens the shared listen channel once per connection before the first start request,
            // so replies have a listener. Callers must hold the manager mutex and have a non-null
            // connection, as start and onConnect do.
            manager.openChannel();
            manager.serverConnection.sendMessage(TalkWithServer.createMessage(message.toArray()));
        }
        
        /**
         * Start collecting data for this object.  Flags this object as one that
         * should receive new data and sends the configuration to the server 
         * if there is currently a connection.
         * If the object is stopped and then started, then behavior is undefined.
         */
        private boolean started = false;
        public void start() {
            int count;
            // sendRequestNow runs inside the lock so the check-and-set of channelIsOpen in
            // openChannel cannot race with onConnect.
            synchronized (manager.mutex) {
                assert !started : "Only call TopList.start() once per object.";
                started = true;
                manager.windows.put(id, this);
                count = manager.windows.size();
                if (null!=manager.serverConnection)
                    sendRequestNow();
            }
            logger.info("↑ " + count + " top lists." );
        }
        
        /**
         * Stop collecting data for this object.  If a connection, send a 'kill'
         * message.
         */
        public void stop() {
            int count = -1;
            synchronized (manager.mutex) {
                started = true;
                // Only a still-registered window sends top_list_stop and logs; a window already
                // removed after DONE leaves count at -1 and does nothing.
                if (manager.windows.containsKey(id)) {
                    manager.windows.remove(id);
                    count = manager.windows.size();
                    TalkWithServer serverConnection = manager.serverConnection;
                    if (null != serverConnection) {
                        serverConnection.sendMessage(TalkWithServer.createMessage(
                                "command",       "top_list_stop", 
                                "window_id",     id));
                    }
                }
            }
            if (count>=0)
                logger.info("↓ " + count + " top lists." );
        }

        /**
         * Called from the outside attached to the particular channel.
         * This message will contain an Element of type Info or Data.
         * <TOP_LIST WINDOW=10 LAYOUT_STATUS=Saved MAX_SIZE=100 SPEED=Fast 
         *            LAST_ALERT_DATE_TIME=20090421-19:48:45.571 SERVER_DATE_TIME=20090421-19:48:32 
         *            TYPE=Info|Data DONE=true WINDOW_NAME=.2 Minute Top Volume Gainers>
         */
        public void processServerMessage(Element message) {
            String type = XmlHelper.getStringAttribute(message, "TYPE", "");
            // Case-insensitive match; any other TYPE value is ignored.
            if ("data".equalsIgnoreCase(type)) {
                processData(message);
            } else if ("info".equalsIgnoreCase(type)) {
                processInfo(message);
            }
        }
        
        /**
         * Convert an Element to an instance of RowData.  
         * XML in the following form: 
         * <A Hjdkl=aslkdlkj\> 
         */
        private static RowData decodeRow(Element asXml) {
            RowData result = new RowData();
            NamedNodeMap map = asXml.getAttributes();
            for (int i=0; i<map.getLength(); ++i) {
                result.getData().put(map.item(i).getNodeName(), map.item(i).getNodeValue());
            }
            return result;
        }
        
        /**
         * Convert an Element to a list of RowData.  
         * XML in the following form: 
         * <blah parent="thingy">
         *    <A Hjdkl="aslkdlkj" /> 
         *    <A Hjdkl=aslkdlkj />
         *    <A Hjdkl=aslkdlkj /> 
         * </blah>
         * If the Element does not have the correct format, then the behavior 
         * is undefined.
         */
        private static List<RowData> decodeRows(Element asXml) {
            List<RowData> result = new ArrayList<>();
            NodeList children = asXml.getChildNodes();
            // Unlike the streaming alerts decoder, rows keep document order.
            for (int i=0; i<children.getLength(); ++i)
                if (children.item(i) instanceof Element)
                    result.add(decodeRow((Element)children.item(i)));
            return result;
        }
        
        /**
         * If all the data has arrived, release resources.
         * Call client callback.
         */
        private void processData(Element message) {
            if (null == topListInfo)
                processInfo(null);
            // DONE marks the end of the data; the window is unregistered so later messages with
            // its id are only counted, but this final batch still reaches the callback.
            if (XmlHelper.getBooleanAttribute(message, "DONE", false)) {
                int count;
                synchronized (manager.mutex) {
                    manager.windows.remove(id);
                    count = manager.windows.size();
                }
                logger.info("↓ " + count + " top lists (history).");
            }
            if (null != topListCallbacks) {
                try {
                    // Time parsing sits inside the try, so a failure there or in the callback
                    // drops the batch with no log.
                    Date start = ServerFormats.decodeServerTime(XmlHelper.getStringAttribute(message, "START_TIME", ""));
                    Date end = ServerFormats.decodeServerTime(XmlHelper.getStringAttribute(message, "END_TIME", ""));
                    topListCallbacks.onTopListData( 
                            decodeRows(message),
                            start, end, this);
                } catch (Exception ex) {
                    // hush //
                }
            }
        }
        
        /**
         * Use the Info message to set the contents of the TopListInfo object.
         */
        private void processInfo(Element message) {
            request = XmlHelper.getStringAttribute(message, "SHORT_FORM", request);
            ITopList.TopListInfo newInfo = new ITopList.TopListInfo();
            newInfo.setConfig(request);
            newInfo.setWindowName(XmlHelper.getStringAttribute(message, "WINDOW_NAME", ""));
            Element sortBy = XmlHelper.findElement(message, "SORT_BY");
            if (null != sortBy)
                newInfo.setServerSort(XmlHelper.getStringAttribute(sortBy, "FIELD", ""));
            List<ColumnInfo> columns = new ArrayList<>();
            Element columnsNode = XmlHelper.findElement(message, "COLUMNS");
            // Without a COLUMNS element, topListInfo is not replaced and no status callback is
            // made.
            if (columnsNode == null)
                return;
            for (int i=0; i<columnsNode.getChildNodes().getLength(); ++i) {
                if (columnsNode.getChildNodes().item(i) instanceof Element)
                    columns.add(new ColumnInfo((Element)(columnsNode.getChildNodes().item(i))));
            }
            // Columns are stored read-only so clients cannot change the shared info object.
            newInfo.setColumns(Collections.unmodifiableList(columns));
            topListInfo = newInfo;
            if (null != topListCallbacks) {
                try {
                    topListCallbacks.onTopListStatus(this);
                } catch (Exception ex) {
                    // hush //
                }
        }
    }        
        
    }   // End TopListImpl
    
    public ITopList getTopList(String request) {
        return new TopListImpl(request, this);
    }
    
    TopListManager(ConnectionLifeCycle connectionLifeCycle) {
        this.connectionLifeCycle = connectionLifeCycle;
        ConnectionLifeCycle.ConnectionCallback callback = new ConnectionLifeCycle.ConnectionCallback() {

            @Override
            public void onConnection(ConnectionLifeCycle source, TalkWithServer serverConnection) {
                onConnect(source, serverConnection);
            }
        };
        connectionLifeCycle.addConnectionCallback(callback);
    }
    
    /**
     * In reaction to a new connection from the connection life cycle.
     * @param sender 
     */
    void onConnect(
            ConnectionLifeCycle sender, 
            TalkWithServer serverConnection) {
        synchronized (mutex) {
            // A new connection has no listen channel yet, so the flag is cleared before any
            // request can be sent.
            channelIsOpen = false;
            if (connectionLifeCycle.getStatus() != ConnectionLifeCycle.ConnectionStatus.Full) {
                this.serverConnection = null;
            } else {
                this.serverConnection = serverConnection;
                // Each registered window restarts on the new connection; the first call also
                // reopens the listen channel.
                for (TopListImpl topList : windows.values())
                    topList.sendRequestNow();
            }
        }
    }
    
    /**
     * Open the server side listening so we get messages from the server at
     * all.
     */
    private void openChannel() {
        // Guard so top_list_listen is sent at most once per connection; replies for every window
        // arrive through this one listener.
        if (channelIsOpen)
            return;
        channelIsOpen = true;
        final TalkWithServer.IResponseListener response = new TalkWithServer.IResponseListener() {
          public void onResponse(byte[] body, Object unused)  {
              TopListManager.this.response(body, unused);
          }
        };
        serverConnection.sendMessage(
                TalkWithServer.createMessage(
                        "command",                "top_list_listen"), 
                response, 
                true);
    }

    /**
     * This is a response from the server, all "opening" sharing the same 'listen' command.
     * <auto_gen_reply>
     *   <TOP_LIST WINDOW=10 LAYOUT_STATUS=Saved MAX_SIZE=100 SPEED=Fast 
     *         LAST_ALERT_DATE_TIME=20090421-19:48:45.571 SERVER_DATE_TIME=20090421-19:48:32 
     *         TYPE=Info|Data DONE=true WINDOW_NAME=.2 Minute Top Volume Gainers>
     *     <COLUMNS>
     *     <SORT_BY FIELD=change COLUMN=5 />
     *     </TOP_LIST>
     * </auto_gen_reply> 
     * @param body
     * @param unused 
     */
    private void response(byte[] body, Object unused) {
        Element wholeMessage = XmlHelper.get(body);
        if (null==wholeMessage)
            return;
        // Every child of the reply is checked; non-element nodes are skipped and WINDOW is matched
        // against the client-side id.
        int windowCount = wholeMessage.getChildNodes().getLength();
        for (int i=0; i<windowCount; ++i) {
            TopListImpl window = null;
            Node node = wholeMessage.getChildNodes().item(i);
            if (node instanceof Element) {
                Element element = (Element)node;
                synchronized (mutex) {
                    String id = XmlHelper.getStringAttribute(element, "WINDOW", "");
                    if (windows.containsKey(id))
                        window = windows.get(id);
                }
                if (null==window) {
                    // Messages for windows that were stopped or finished are counted and dropped.
                    ++deletedWindowDataCount;
                } else {
                    window.processServerMessage(element);
                }
            }
        }
    }
    private int deletedWindowDataCount;

}   // end TopListManager
