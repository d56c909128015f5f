package com.meldevik.data;

import com.meldevik.serverconnection.TalkWithServer;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Sends a message to the server occasionally and calls back when a response is
 * received.  This is important for making sure the connection is still working.
 * If no response arrives in time, the connection is reset.
 */
public class PingManager implements 
        TalkWithServer.IResponseListener,
        ConnectionLifeCycle.ConnectionCallback,
        ConnectionLifeCycle.TimerCallback {

    /**
     * Called after the server has responded to a "ping" message sent
     * from the client.
     */
    public interface PingCallback {

        /**
         * Called after the server has responded to a "ping" message sent
         * from the client.
         * @param oneWayMills Estimated time for one packet to travel from the
         * client to the server or the server to the client.
         */
        public void onPingUpdate(Long oneWayMills);
    }

    /**
     * Add a callback that will be called after the server has responded to a
     * "ping" message sent from the client.
     * @param callback A callback that will be called after the server has
     * responded to a "ping" message sent from the client.
     */
    public void addPingCallback(PingCallback callback) {
        pingCallbacks.add(callback);
    }

    /**
     * Removes a callback from the list.
     * @param callback
     */
    public void removePingCallback(PingCallback callback) {
        pingCallbacks.remove(callback);
    }
    /**
     * Copy-on-write, so a callback may add or remove callbacks while onResponse is iterating.
     */
    private final Set<PingCallback> pingCallbacks = new CopyOnWriteArraySet<PingCallback>();
    private Date lastSendTime;

    /**
     * Handles the server's response to a ping and notifies the callbacks.
     * @param body
     */
    @Override
    public void onResponse(byte[] body, Object ignored) {
        if (body != null) {
            Date now = new Date();
            // stopwatch holds the time of the latest send, and the estimate is half the round
            // trip, e.g. a 300 ms reply gives 150. A reply to an earlier ping that arrives after a
            // newer send is measured from the newer one.
            final long elapsedMillis = now.getTime() - stopwatch;
            final long oneWay = elapsedMillis/2;
            // Any non-null reply moves the cutoff 20 seconds ahead.
            resetCutOffTime();
            connectionLifeCycle.setStatus("Working:  " + now.toString());
            for (PingCallback callback : pingCallbacks) {
                if (null == callback)
                    continue;
                try {
                    callback.onPingUpdate(oneWay);
                } catch (Exception alsoUnused) {
                    // Not much we can do about it here.
                }
            }

        }
    }

    @Override
    public void onConnection(ConnectionLifeCycle sender, TalkWithServer serverConnection) {
        // Only Full connections are pinged. The first ping goes out at once, with a fresh cutoff.
        if (sender.getStatus() != ConnectionLifeCycle.ConnectionStatus.Full)
            return;
        this.serverConnection = serverConnection;
        resetCutOffTime();
        sendNow();
    }

    @Override
    public void onTimer(ConnectionLifeCycle sender) {
        if (sender.getStatus() != ConnectionLifeCycle.ConnectionStatus.Full)
            return;
        Date now = new Date();
        // The cutoff is checked first. With no reply for 20 seconds the connection is reset, and
        // the cutoff is renewed so the following ticks do not reset again at once.
        if (now.getTime() >= cutOffTime.getTime()) {
            connectionLifeCycle.softReset("PingManager.onTimer");
            resetCutOffTime();
        } else if (now.getTime() >= nextSendTime.getTime()) {
            sendNow();
        }
    }
    private TalkWithServer serverConnection;
    private Date nextSendTime;
    private Date cutOffTime;

    private void resetCutOffTime() {
        cutOffTime = new Date();
        // 2 * 10 * 1000 = 20000 ms.
        cutOffTime.setTime(cutOffTime.getTime() + 2 * 10 * 1000);
    }

    /**
     * Sends a ping message now and schedules the next one.
     */
    private void sendNow() {
        // Local copy so the null check and the send use the same connection.
        TalkWithServer serverConnection = this.serverConnection;
        if (null == serverConnection)
            return;
        lastSendTime = new Date();
        nextSendTime = new Date();
        // The next ping is due 5000 ms after this one, well inside the 20 s cutoff.
        nextSendTime.setTime(lastSendTime.getTime() + 5000);

        //  Used to measure the latency to the server.
        stopwatch = lastSendTime.getTime();
        Map<String, byte[]> message = TalkWithServer.createMessage(
                "command", "ping",
                "response", "1");
        serverConnection.sendMessage(message, this);
    }
    private long stopwatch = 0;

    PingManager(ConnectionLifeCycle connectionLifeCycle) {
        this.connectionLifeCycle = connectionLifeCycle;
        connectionLifeCycle.addConnectionCallback(this);
        connectionLifeCycle.addTimerCallback(this);
        resetCutOffTime();
        // Time 0 makes a ping due on the first timer tick while the status is Full.
        nextSendTime = new Date();
        nextSendTime.setTime(0);
    }
    private final ConnectionLifeCycle connectionLifeCycle;
}
