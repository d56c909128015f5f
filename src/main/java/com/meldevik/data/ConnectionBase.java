package com.meldevik.data;

import com.meldevik.serverconnection.IConnectionFactory;

/**
 * Abstract view of the server connection: its factory and listeners for
 * status updates and message previews.
 */
public interface ConnectionBase
{  
    IConnectionFactory getConnectionFactory();
    void setConnectionFactory( IConnectionFactory factory );
       
    /**
     * Data passed with each status update; serverDisconnect is true when the update reports a
     * disconnect error.
     */
    static class ConnectionStatusCallbackArgs {
        private String message;
        public String getMessage() {
            return message;
        }
        public void setMessage(String message) {
            this.message = message;
        }
        private boolean serverDisconnect;
        public boolean isServerDisconnect() {
            return serverDisconnect;
        }
        public void setServerDisconnect(boolean isServerDisconnect) {
            this.serverDisconnect = isServerDisconnect;
        }
    }
    
    /* The way that the connection can send status updates to a listener. */
    public static interface ConnectionStatusCallbacks {
        /**
         * Status updates are reported via a text string.
         */
        void onConnectionStatusUpdate(ConnectionBase connectionBase, ConnectionStatusCallbackArgs args);
        void onPreview(ConnectionBase connectionBase, PreviewArgs previewArgs);
    };

    void addConnectionStatusCallbacks(ConnectionStatusCallbacks connectionStatusCallbacks);
    void removeConnectionStatusCallbacks(ConnectionStatusCallbacks connectionStatusCallbacks);

    /**
     * A preview of one incoming message. goodMessage is true exactly when messageBody is non-null;
     * the array is handed over as is, not copied.
     */
    class PreviewArgs {
        private boolean goodMessage;

        public boolean isGoodMessage() {
            return goodMessage;
        }

        public void setGoodMessage(boolean goodMessage) {
            this.goodMessage = goodMessage;
        }

        private byte[] messageBody;

        public byte[] getMessageBody() {
            return messageBody;
        }

        public void setMessageBody(byte[] messageBody) {
            this.messageBody = messageBody;
        }
    }
     
}
