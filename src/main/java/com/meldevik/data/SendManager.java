/*
 * Sends outgoing server messages straight to the current connection or holds them in a pending
 * list that the lifecycle timer flushes. A connection callback sets a recently-created flag and
 * each timer tick clears it; while the flag is set, sendMessage asks for a connection without
 * letting a new one be created. Once anything is queued, later messages queue behind it, so they
 * reach the server in call order. The mutex guards the pending list shared by senders and the
 * timer.
 */
package com.meldevik.data;

import com.meldevik.serverconnection.TalkWithServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Handles outgoing messages to the server.  Messages are queued while no
 * usable connection is available or while other messages are already
 * waiting, and the queue is sent on the next timer tick.  Right after a
 * connection is created, no new connection will be requested until the
 * next timer tick.
 */
public class SendManager {
    SendManager(final ConnectionLifeCycle connectionLifeCycle) {
        this.connectionLifeCycle = connectionLifeCycle;
        connectionLifeCycle.addConnectionCallback(
                new ConnectionLifeCycle.ConnectionCallback() {

            @Override
            public void onConnection(ConnectionLifeCycle sender, TalkWithServer instance) {
                // Each new connection sets this, so sends made before the next tick do not request
                // yet another connection.
                recentlyCreated = true;
            }
        });
        connectionLifeCycle.addTimerCallback(
                new ConnectionLifeCycle.TimerCallback() {

            @Override
            public void onTimer(ConnectionLifeCycle sender) {
                // Clearing the flag on every tick lets later sends create a connection again if
                // one is missing.
                recentlyCreated = false;
                List<Request> toSend = null;
                //  Could synchronize more narrowly, but doesn't matter.
                synchronized(mutex) {
                    if (pendingRequests.size() > 0) {
                        // Swapping in a fresh list means the batch is sent after the lock is
                        // released, while new sends queue into the new list.
                        toSend = pendingRequests;
                        pendingRequests = new ArrayList<Request>();
                    }
                }
                if (null != toSend) {
                    // The batch is replayed in the order it was queued, with each request's
                    // original listener, streaming flag and client id.
                    TalkWithServer connection = connectionLifeCycle.getServerConnection();
                    for (Request request : toSend)
                        connection.sendMessage(request.getMessage(), request.getResponse(),
                            request.isStreaming(), request.getClientId());
                }
            }
        });
    }

    /**
     * Holds the four sendMessage arguments unchanged until the timer replays them.
     */
    private static class Request {
        private final Map<String, byte[]> message;

        public Request(Map<String, byte[]> message,
                    TalkWithServer.IResponseListener response,
                    boolean streaming,
                    Object clientId) {
            this.message = message;
            this.response = response;
            this.streaming = streaming;
            this.clientId = clientId;
        }

        public Map<String, byte[]> getMessage() {
            return message;
        }
        private final TalkWithServer.IResponseListener response;

        public TalkWithServer.IResponseListener getResponse() {
            return response;
        }
        private final boolean streaming;

        public boolean isStreaming() {
            return streaming;
        }
        private final Object clientId;

        public Object getClientId() {
            return clientId;
        }
    }
    private List<Request> pendingRequests = new ArrayList<Request>();

    /**
     * The shorter overloads fill in defaults: no listener, not streaming and no client id.
     */
    public void sendMessage(Map<String, byte[]> build) {
        sendMessage(build, null);
    }

    public void sendMessage(Map<String, byte[]> build, TalkWithServer.IResponseListener response) {
        sendMessage(build, response, false);
    }

    public void sendMessage(Map<String, byte[]> build, TalkWithServer.IResponseListener response,
            boolean streaming) {
        sendMessage(build, response, streaming, null);
    }

    public void sendMessage(Map<String, byte[]> build,
            TalkWithServer.IResponseListener response,
            boolean streaming,
            Object clientId) {
        //  Could synchronize more narrow, but doesn't matter.
        synchronized(mutex) {
            
            // Appending whenever the list is non-empty keeps order, so a message never overtakes
            // one queued earlier.
            if (pendingRequests.size() > 0) {
                pendingRequests.add(new Request(build, response, streaming,
                                                clientId));
            }
            else {
                // A send made right after onConnection passes false here, so if no connection is
                // usable the message is queued instead of a new connection being created.
                boolean createIfRequired = !recentlyCreated;
                TalkWithServer connection =
                            connectionLifeCycle.getServerConnection(createIfRequired);
                // Both a null connection and scsDisconnected leave the message waiting for the
                // next tick.
                if (null == connection ||
                 connection.getStatus() == TalkWithServer.Status.scsDisconnected) {
                    pendingRequests.add(new Request(build, response, streaming,
                                                    clientId));
                }
                else
                    connection.sendMessage(build, response, streaming, clientId);
            }
        }
    }
    private final Object mutex = new Object();
    private final ConnectionLifeCycle connectionLifeCycle;
    /**
     * True only between a new connection and the next timer tick.
     */
    private boolean recentlyCreated;
}
