/*
 * Builds one connection lifecycle and a fixed set of managers over it, then hands them out through
 * getters. Field initializers run in textual order, so every manager receives already built
 * collaborators; the lifecycle comes first because all managers depend on it, directly or through
 * the send, ping or login managers. stop() ends the lifecycle's background thread.
 */
package com.meldevik.data;

/**
 * Owns the connection lifecycle and the managers built on top of it.
 */
public class ConnectionMaster
{
    /**
     * Constructing this starts its daemon timer thread; its status starts as None, which that
     * thread turns into Limited, so no automatic reconnect happens until Full is set.
     */
    private final ConnectionLifeCycle connectionLifeCycle = new ConnectionLifeCycle();
    private final LoginManager loginManager = new LoginManager( connectionLifeCycle );
    private final PingManager pingManager = new PingManager( connectionLifeCycle );
    private final SendManager sendManager = new SendManager( connectionLifeCycle );
    /**
     * Must stay below sendManager and pingManager; declared above them, it would receive null.
     */
    private final GeneralInfoManager generalInfoManager = new GeneralInfoManager( sendManager, pingManager );
    private final ListManager listManager = new ListManager( connectionLifeCycle, sendManager );
    private final StreamingAlertsManager streamingAlertsManager = new StreamingAlertsManager( connectionLifeCycle, loginManager );
    private final HistoryManager historyManager = new HistoryManager( connectionLifeCycle );
    private final TopListManager topListManager = new TopListManager( connectionLifeCycle );
    private final OddsMakerManager oddsMakerManager = new OddsMakerManager( connectionLifeCycle );
    private final ImageCacheManager imageCacheManager = new ImageCacheManager( sendManager );
    
    public ConnectionMaster() {
    }
    
    /**
     * Returns the underlying connection, used to set the connection factory
     * and to register for connection status updates.
     */
    public ConnectionBase getConnectionBase() {
        // Exposed only through the ConnectionBase interface, so callers can set the factory or
        // status listeners but not the lifecycle status or timer callbacks.
        return connectionLifeCycle;
    }
    
    /**
     * Stops the connection lifecycle thread.
     */
    public void stop() {
        if( null != connectionLifeCycle ) {
            // Only sets a flag and does not wait; the thread finishes its current pass and sleep
            // of about 501 ms, then disconnects.
            connectionLifeCycle.stop();
        }
    }
    
    public LoginManager getLoginManager() {
        return this.loginManager;
    }
    
    public PingManager getPingManager() {
        return pingManager;
    }

    public SendManager getSendManager() {
        return sendManager;
    }
    
    public GeneralInfoManager getGeneralInfoManager() {
        return this.generalInfoManager;
    }
    
    public ListManager getListManager() {
        return this.listManager;
    }
    
    public StreamingAlertsManager getStreamingAlertsManager() {
        return this.streamingAlertsManager;
    }
    
    public HistoryManager getHistoryManager() {
        return this.historyManager;
    }
    
    public TopListManager getTopListManager() {
        return this.topListManager;
    }
    
    public OddsMakerManager getOddsMakerManager() {
        return this.oddsMakerManager;
    }
    
    public ImageCacheManager getImageCacheManager() {
        return this.imageCacheManager;
    }
}
