package com.meldevik.data;

import com.meldevik.serverconnection.IConnectionFactory;
import com.meldevik.serverconnection.TalkWithServer;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;

/**
 * Owns the server connection and keeps it alive from a background timer
 * thread, notifying listeners about connections, status and previews.
 */
class ConnectionLifeCycle implements ConnectionBase, TalkWithServer.IListener
{
    private static final Logger logger = Logger.getLogger(ConnectionLifeCycle.class.getName());
    
    /**
     * Starts the background loop immediately. The thread is a daemon, so it does not keep the JVM
     * alive, and it runs until stop() is called.
     */
    public ConnectionLifeCycle() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                doTimerThread();
            }
        }, "TI Connection Lifecycle");
        thread.setDaemon( true );
        thread.start();
    }
    
    /**
     * Copy-on-write lets the timer and connection threads iterate over the set while listeners are
     * added or removed. Adding a duplicate has no effect.
     */
    private final Set<ConnectionStatusCallbacks> connectionStatusCallbacks = 
        new CopyOnWriteArraySet<ConnectionBase.ConnectionStatusCallbacks>();
    
    @Override
    public void addConnectionStatusCallbacks(ConnectionStatusCallbacks connectionStatusCallbacks) {
        this.connectionStatusCallbacks.add( connectionStatusCallbacks );
    }

    @Override
    public void removeConnectionStatusCallbacks(ConnectionStatusCallbacks connectionStatusCallbacks) {
        this.connectionStatusCallbacks.remove( connectionStatusCallbacks );        
    }
    
    private volatile IConnectionFactory connectionFactory;
    
    @Override
    public IConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }
    
    /**
     * Setting the same factory again has no effect.  Setting a new one
     * resets the current server connection.
     * @param connectionFactory the factory for new server connections
     */
    @Override
    public void setConnectionFactory( IConnectionFactory connectionFactory ) {
        // Compares by reference, so an equal but distinct factory still resets the connection.
        if( this.connectionFactory != connectionFactory ) {
            this.connectionFactory = connectionFactory;
            softReset( "setConnectionFactory()" );
        }
    }
    
    public static interface TimerCallback {
        /**
         * Called from the lifecycle timer thread.
         * @param connectionLifeCycle
         */
        void onTimer( ConnectionLifeCycle connectionLifeCycle );
    }
    
    public static interface ConnectionCallback {
        /**
         * Called on the thread that caused the new connection to be created.
         * @param connectionLifeCycle
         * @param serverConnection
         */
        void onConnection( ConnectionLifeCycle  connectionLifeCycle,
                           TalkWithServer       serverConnection  );
    }
    
    static public enum ConnectionStatus {
        /**
         * The timer thread reconnects automatically when disconnected.
         */
        Full,
        /**
         * The timer thread does not reconnect automatically.
         */
        Limited,
        /**
         * This is the default.  The timer thread changes it to Limited and
         * resets the current connection.
         */
        None,
    };
    
    /**
     * Starts as None, so the first timer pass switches it to Limited and resets the connection.
     */
    private volatile ConnectionStatus status = ConnectionStatus.None;

    public ConnectionStatus getStatus() {
        return status;
    }
    
    public void setStatus(ConnectionStatus newStatus) {
        this.status = newStatus;
    }
    
    /**
     * Guarded by its own lock for add and remove; getServerConnection copies it under that lock.
     */
    private final List<ConnectionCallback> connectionCallbacks = 
        new LinkedList<ConnectionCallback>();
    
    public void addConnectionCallback( ConnectionCallback connectionCallback ) {
        synchronized( connectionCallbacks ) {
            connectionCallbacks.add( connectionCallback );
        }
    }
    
    public void removeConnectionCallback( ConnectionCallback connectionCallback ) {
        synchronized( connectionCallbacks ) {
            connectionCallbacks.remove( connectionCallback );
        }
    }
    
    private TalkWithServer serverConnection;
    
    /**
     * Get the server connection, creating and connecting a new one if there
     * is none or the current one is disconnected.  When a new one is created
     * the ConnectionCallbacks are invoked.
     * @return The server connection.
     */
    public TalkWithServer getServerConnection() {
        return getServerConnection( true );
    }
    
    private final Object mutex = new Object();
    
    /**
     * Get the server connection.
     * <p>Do not keep copies of the result for long; the reference may be
     * outdated by a disconnect or a call to {@link #softReset(String)}.
     * @param createIfRequired may be false, if we want the current server connection without creating a new one.
     * @return  the server connection, possibly null if createIfRequired is false.
     */
    public TalkWithServer getServerConnection( boolean createIfRequired ) {
        /* This indicates that we created a new connection and need
         * to call the ConnectionCallbacks. */
        boolean created = false;
        TalkWithServer result = null;
        // Start criticial section.
        synchronized (mutex) {
            // Only create a new connection when allowed and the current one is missing or disconnected.
            if ((serverConnection == null || serverConnection.getStatus() == TalkWithServer.Status.scsDisconnected) && createIfRequired) {
                created = true;
                result = new TalkWithServer( connectionFactory, this );
                serverConnection = result;
                // connect() runs while mutex is held, so other callers of getServerConnection wait
                // for it to finish.
                result.connect();
            } else {
                result = serverConnection;
            }
        } // End critical section.
        // Callbacks run outside the lock, on the caller's thread. An exception in one is logged
        // and does not stop the others.
        if( created ) {
            /*
             * Copy the callbacks before invoking them; no list is created
             * when there are no callbacks.
             */
            List<ConnectionCallback> copyOfCallbacks = null;
            synchronized( connectionCallbacks ) {
                if( ! connectionCallbacks.isEmpty() ) {
                    copyOfCallbacks = new LinkedList<ConnectionLifeCycle.ConnectionCallback>();
                    for( ConnectionCallback connectionCallbackToInvoke : connectionCallbacks ) {
                        copyOfCallbacks.add( connectionCallbackToInvoke );
                    }
                }
            }
            if( null != copyOfCallbacks ) {
                for( ConnectionCallback connectionCallbackToInvoke : copyOfCallbacks ) {
                    if( connectionCallbackToInvoke != null ) {
                        try {
                            connectionCallbackToInvoke.onConnection( this, result );
                        } catch( Exception ex ) {
                            logger.warn( "Exception in onConnection", ex );
                        }
                    }
                }
            }
        }
        return result;
    }
    
    private final Set<TimerCallback> timerCallbacks = new CopyOnWriteArraySet<ConnectionLifeCycle.TimerCallback>();
    
    public void addTimerCallback( TimerCallback timerCallback ) {
        timerCallbacks.add( timerCallback );
    }

    public void removeTimerCallback(TimerCallback timerCallback) {
        timerCallbacks.remove( timerCallback );
    }
    
    /**
     * If there is a server connection, log the reason and disconnect it.
     * Has no effect if there is no server connection.
     */
    public void softReset( String reason ) {
        // Reads the field without mutex. The disconnected connection stays stored, so the next
        // getServerConnection(true) replaces it.
        if( serverConnection != null ) {
            logger.info( "softReset(" + reason + ')' );
            serverConnection.disconnect();
        }
    }
     
    public void setStatus(String statusMessage, boolean error) {
        ConnectionStatusCallbackArgs args = new ConnectionStatusCallbackArgs();
        args.setMessage( statusMessage );
        args.setServerDisconnect( error );
        // A new args object is shared by all listeners for this update; their exceptions are
        // swallowed so every listener is still called.
        for( ConnectionStatusCallbacks callbacks : connectionStatusCallbacks ) {
            if( null != callbacks ) {
                try {
                    callbacks.onConnectionStatusUpdate( this, args );
                } catch( Exception ex ) {
                    // Listener failures are ignored.
                }
            }
        }
    }
    
    public void setStatus(String statusMessage) {
        setStatus(statusMessage, false);
    }

    /**
     * Run this method in a loop on another thread until {@link #stop()}.
     * Each pass makes sure we have a connection of the correct status and
     * then invokes the timer callbacks.
     */
    private void doTimerThread() {
        while( ! endThread ) {
            if( status == ConnectionStatus.None ) {
                status = ConnectionStatus.Limited;
                softReset( "ConnectionStatus.None" );
            } else if( status == ConnectionStatus.Full ) {
                // A local copy is taken so the null check and the status check use the same object
                // while another thread may replace the field.
                TalkWithServer oldServerConnection = serverConnection;
                if( oldServerConnection == null  ||  oldServerConnection.getStatus() == TalkWithServer.Status.scsDisconnected ) {
                    getServerConnection();
                }
            }
            for( TimerCallback callback : timerCallbacks ) {
                if( callback != null ) {
                    // An exception from onTimer is logged and does not stop the timer thread.
                    try {
                        callback.onTimer(this);
                    } catch( Exception ex ) {
                        logger.warn( "Exception in onTimer", ex );
                    }
                }
            }
            /*
             *  We should wake up soon enough to detect any status changes,
             *  but not more often than we have to.
             */
            try {
                // About half a second between passes. An interrupt only shortens the current
                // sleep, and the loop exits only through endThread.
                Thread.sleep( 501 );
            } catch( InterruptedException ex ) {
                // Interrupted; continue with the next pass.
            }
        }
        // On exit the current connection is closed, so stop() also disconnects, within about one
        // sleep period.
        if( serverConnection != null ) {
            serverConnection.disconnect();
        }
    }

    @Override
    public void onDisconnected( String errorMessage ) {
        // A disconnect is reported to the status listeners as an error update.
        setStatus( errorMessage, true );
    }
    
    @Override
    public void onAutoRetry( String errorMessage ) {
        // This space intentionally left blank.
    }

    @Override
    public void onMessagePreview(TalkWithServer.PreviewArgs args) {
        for( ConnectionStatusCallbacks callback : connectionStatusCallbacks ) {
            if( callback != null ) {
                try {
                    // Each listener receives its own PreviewArgs, and a null body is reported as a
                    // bad message.
                    PreviewArgs previewArgs = new PreviewArgs();
                    if( args.body != null ) {
                        previewArgs.setGoodMessage( true );
                        previewArgs.setMessageBody( args.body );
                    } else {
                        previewArgs.setGoodMessage( false );
                        previewArgs.setMessageBody( null );
                    }
                    callback.onPreview( this, previewArgs );
                } catch( Exception ex ) {
                    // This space intentionally left blank.
                }
            }
        }
    }
    
    /**
     * Set by {@link #stop()} to cause 
     * {@link #doTimerThread()} to end.
     */
    private volatile boolean endThread;
    
    public void stop() {
        // Only sets the flag; the thread finishes its current pass, including any sleep, before it
        // ends.
        endThread = true;
    }

}
