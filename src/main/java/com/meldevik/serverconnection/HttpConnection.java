package com.meldevik.serverconnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.log4j.Logger;

/**
 * Implementation of IConnection over HTTP.  One long-lived read request 
 * receives the data; outgoing data is posted in separate requests.
 */
class HttpConnection implements IConnection {
    
    /**
     * So we can write debug and error messages. 
     */
    private static final Logger logger = Logger.getLogger(
            HttpConnection.class.getName());
    
    /**
     * The default value for the timeout property, in milliseconds. 
     */
    static public final int DEFAULT_TIMEOUT = 6000;
    
    /**
     * Shared by every connection; a change affects only requests opened after it.
     */
    private static int timeout = DEFAULT_TIMEOUT;
    /**
     * The time we will wait for an operation before giving up.
     * @return The timeout setting for connects and writes.
     */
    public static int getTimeout () {
        return timeout;
    }
    /**
     * Configure the timeout setting. 
     * @param value The desired setting.
     */
    public static void setTimeout (int value) {
        timeout = value;
    }
    
    /**
     * The URL to connect to, if none is given. 
     */
    private static final String DEFAULT_INITIAL_URL = "http://proxy.example/Read.php";
    
    /**
     * The URL we use to first establish contact with the server.
     * Set once in the constructor and never changed, which makes it 
     * thread-safe. 
     */
    private final URL initialUrl;
    
    /**
     * Call-backs.
     */
    private final IConnectionCallbacks callbacks;

    HttpConnection(String initialUrl, IConnectionCallbacks callbacks) {
        // Both null and empty mean the default URL.
        if (null == initialUrl || initialUrl.isEmpty()) {
            initialUrl = DEFAULT_INITIAL_URL;
        }
        URL asURL = null;
        try {
            asURL = new URL(initialUrl);
        } catch (MalformedURLException ex) {
            logger.warn("Bad configuration item", ex);
        }
        this.initialUrl = asURL;
        assert null != callbacks;
        this.callbacks = callbacks;
    }
    
    private Thread readThread;
    private Thread writeThread;
    private final Queue<byte[]> sendQueue = new LinkedList<>();
    private volatile boolean pleaseStopNow;

    /**
     * Close the connection. 
     * This routine does a few things: <br>
     * 1. Tell the threads to stop.<br>
     * 2. Clear the queue, discarding any pending outgoing messages.<br>
     * 3. Wake the write thread and interrupt the read thread.<br>
     * 4. Notify the caller.<br>
     * Only the first call has any effect.
     */
    @Override
    public void disconnect() {
        synchronized (lock) {
            if (pleaseStopNow) {
                // There are several triggers for ending the connection. 
                // More than one can happen per connection.
                return;
            }
            pleaseStopNow = true;
            sendQueue.clear();
            lock.notify();
            // Throws NullPointerException if connect was never called.
            readThread.interrupt();
        }
        try {
            // Called outside the lock so the callback cannot deadlock against send or the worker
            // threads.
            callbacks.onClosed(this, null);
        } catch (Exception ex) {
            logger.warn("Exception in callback", ex);
        }
    }

    @Override
    public void connect() {
        synchronized (lock) {
            // The assertion only runs when assertions are enabled; otherwise a second call starts
            // another read thread.
            assert null == readThread :  "Duplicate call to Connect()!";
            readThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    readThreadFunction();
                }
            });
        }
        readThread.setDaemon(true);
        readThread.start();
    }

    @Override
    public void send(List<byte[]> messages) {
        synchronized (lock) {
            // After disconnect, new messages are silently dropped.
            if (!pleaseStopNow) {
                for (byte[] message : messages) {
                    sendQueue.add(message);
                }
                // Wakes the write thread waiting in waitForSomethingInTheQueue.
                lock.notify();
            }
        }
    }

    @Override
    public void send(byte[] message) {
        synchronized (lock) {
            if (!pleaseStopNow) {
                sendQueue.add(message);
                lock.notify();
            }
        }
     }
    
    /**
     * Encapsulate all the logic needed to parse the header of the read 
     * stream: some bytes, "\r\n", the write URL, "\r\n". 
     */
    private static class ReadHeader {
        /**
         * The part between the first "\r\n" and the second "\r\n". 
         */
        private byte[] writeUrlPart;
        
        /**
         * The part that comes after the second "\r\n". 
         */
        private byte[] passThroughData;
        
        /**
         * The result. 
         */
        public final Status status;

        /**
         * The result. 
         */
        private static enum Status {
            /**
             * The attempt to parse the data was successful. 
             */
            Done, 
            /**
             * We need the complete header to continue.  But so far, there is none.
             */
            Incomplete,
            /**
             * Both CR characters were found, but one of them was not 
             * followed by an LF. 
             */
            Error,
        };

        public byte[] getWriteUrlPart() {
            return writeUrlPart;
        }

        public byte[] getPassThroughData() {
            return passThroughData;
        }

        /**
         * Create an instance. 
         * @param data The data to parse. Partial or complete. Never null.
         * @param length How much of the data is "data", the rest is ignored. 
         */
        public ReadHeader(byte[] data, int length) {
            int firstCR = -1;
            int secondCR = -1;
            int i = 0;
            for(byte b : data) {
                // Bytes beyond length are stale buffer space and must not be scanned.
                if (i >= length) {
                    break;
                } else if (b == '\r') {
                    if (firstCR != -1) {
                        secondCR = i;
                        break;
                    } else {
                        firstCR = i;
                    }
                }
                i++;
            }
            if (secondCR == -1) {
                // We haven't yet received the second CR char; wait for the next block of bytes.
                status = Status.Incomplete;
            } else if (secondCR == length - 1) {
                // The second CR is the last byte we have, so the LF after it
                // has not arrived yet.
                status = Status.Incomplete;
            } else if (data[firstCR + 1] == '\n' && data[secondCR + 1] == '\n') {
                // The bytes from the first CR plus 2 (skipping the CR and the LF)
                // up to the second CR are the write URL.
                writeUrlPart = Arrays.copyOfRange(data, firstCR+2, secondCR);
                // If the header ends exactly at length, passThroughData stays null.
                if (secondCR + 2 < length) {
                    // We have "pass through data".  Copy it out so that 
                    // the caller can send it to the normal resting place. 
                    passThroughData = Arrays.copyOfRange(data, secondCR + 2, length);
                }
                status = Status.Done;
            } else {
                // Unexpected condition!
                // First CR and Second CR were found, but the next char wasn't an LF line feed
                // as expected.
                status = Status.Error;
            }
        }
    }

    /**
     * Pass data to the owner. 
     * Called from the read thread. 
     * @param data Some bytes. 
     */
    private void sendData(byte[] data) {
        sendData(data, data.length);
    }
    
    /**
     * Pass data to the owner. 
     * Called from the read thread. 
     * @param data The bytes to send, but just the first "length" of them.
     * @param length How much of the array to send.
     */
    private void sendData(byte[] data, int length) {
        try {
            callbacks.onRead(data, length, this);
        } catch (Exception ex) {
            logger.warn("Exception in callback", ex);
        }
    }
    
    /**
     * Connect to the server and issue a read request, keep it alive forever.
     * This thread remains open until: <br>
     * 1. The ReadHeader reports an error.<br>
     * 2. The connection is being closed.<br>
     * 3. We detect some other error, such as :<br>
     * <ul>
     * <li>RuntimeException (these represent bugs in this code) 
     * <li>IOException (probable network problem) 
     * <li>The server has closed its side of the connection. 
     * </ul>
     */
    private void readThreadFunction() {
        HttpURLConnection connection = null;
        InputStream fromServer = null;
        try {
            connection = (HttpURLConnection) initialUrl.openConnection();
            connection.setConnectTimeout(timeout);
            // Zero means no read timeout, because this request is held open for the life of the
            // connection.
            connection.setReadTimeout(0);
            connection.setUseCaches(false);
            connection.setRequestProperty("Connection", "close");
            
            fromServer = connection.getInputStream();

            // The header has to be found in raw binary data, because whatever
            // follows it is passed through unchanged.
            byte[] buffer = new byte[2048];
            {
                int bufferOffset = 0;
                for(;;){
                    if (pleaseStopNow) {
                        return;
                    }
                    // If we've already filled the buffer, double the size and try again
                    if (bufferOffset == buffer.length ) {
                        buffer = Arrays.copyOfRange(buffer, 0, buffer.length * 2);
                    }

                    // Keep reading until we have the complete header
                    int readCount = fromServer.read(buffer, bufferOffset, buffer.length - bufferOffset);
                    if (readCount <= 0){
                        // The stream ended before the header was complete.
                        disconnect();
                        return;
                    } else {
                        bufferOffset += readCount;

                        // The header is reparsed from the start after every read, because a CR or
                        // LF may arrive in a later chunk.
                        ReadHeader readHeader = new ReadHeader(buffer, bufferOffset);
                        switch(readHeader.status) {
                            case Error:
                                // We failed trying to parse the header data. Disconnect and return.
                                disconnect();
                                return;
                            case Done:
                                // The write thread starts only once writeUrl is set, so it never
                                // sees a null URL.
                                writeUrl = new URL(new String(readHeader.getWriteUrlPart(), TalkWithServer.UTF8));

                                writeThread = new Thread(new Runnable() {
                                    public void run() {
                                        writeThreadFunction();
                                    }
                                });
                                writeThread.setDaemon(true);
                                writeThread.start();
                                if (null != readHeader.getPassThroughData()) {
                                    // Bytes that came in the same read as the header go out before
                                    // any later read.
                                    sendData(readHeader.getPassThroughData());
                                }
                                break;
                            case Incomplete:
                                // The header end has not yet been found.  Keep going with reads until it is found.
                                continue;
                        }
                        // Reached only after Done; Error returns and Incomplete continues the
                        // loop.
                        break;
                    }
                }
            }
            // The header has been handled, pass everything else to the caller.
            for(;;) {
                if (pleaseStopNow) {
                    return;
                }
                // The buffer is reused, so onRead must copy any bytes it keeps before returning.
                int readCount = fromServer.read(buffer, 0, buffer.length);
                if (readCount <= 0){
                    disconnect();
                    return;
                } else {
                    // In the middle of an open connection, we just post any data we get to the caller.
                    sendData(buffer, readCount);
                }
            }
        } catch(IOException ex) {
            // A read interrupted or failed by disconnect ends up here, and the repeat call has no
            // effect.
            disconnect();
        } catch (RuntimeException ex) {
            logger.warn("Unexpected exception", ex);
            disconnect();
        } finally {
            if (null != fromServer) {
                try {
                    fromServer.close();
                } catch (IOException ex) {
                    if (null != connection ) {
                        connection.disconnect();
                    }
                }
            }
        }
    }
    
    /**
     * Used by several routines to ensure thread safety. 
     * For now, this lock protects all the working variables. 
     */
    private final Object lock = new Object();
    /**
     * The sequence number for the next message to send to the server. 
     */
    private int nextSequenceNumber;
    /**
     * If not null, then start of the next partial message. 
     * Possible for the queue to be empty and this to have a non-null value.
     * Might happen when we send a large request, and some of the bytes are still sitting
     * in this class.
     */
    private byte[] partiallySent;
    /**
     * The number of bytes of "partiallySent" that have already been sent.
     */
    private int partiallySentCount;
    /**
     * The maximum number of raw bytes we want to put in one message. 
     */
    private final static int MAX_SEND_BYTES = 6000;
    
    /**
     * Return as soon as there is something to send or we are stopping. 
     * Don't hold the lock while waiting ("wait" temporarily releases 
     * the lock).
     */
    private void waitForSomethingInTheQueue(){
        // Leftover bytes from an earlier oversized message count as pending work, so there is no
        // wait.
        if (null != partiallySent) {
            return;
        }
        // Exit the loop as soon as we are known to have at least one message.
        for(;;) {        
            synchronized (lock) {
                if (pleaseStopNow) {
                    break;
                }
                if (sendQueue.isEmpty()) {
                    try {
                        // Releases the lock while waiting; send and disconnect notify under the
                        // same lock.
                        lock.wait();
                    } catch (InterruptedException ex) {
                        // Check the conditions again.
                    }
                } else {
                    break;
                }
            }
        }
    }
    
    /**
     * The current message going to the server.
     * Its source is the sendQueue.
     * The value is valid only inside of the write thread. 
     */
    private byte[] messageToServer;
    
    /**
     * The number of bytes in messageToServer that must be sent to the 
     * server.
     */
    private int messageToServerSize;
    
    /**
     * Encode chunks from the queue and put them together into one 
     * message of at most MAX_SEND_BYTES raw bytes.
     * Called only by writeThreadFunction, after a successful wait.
     */
    private void createMessageToServer()
    {
        // Room for the prefix and the encoded body.
        messageToServer = new byte[10000];
        byte[] prefix = 
                ("sequence=" + nextSequenceNumber + "&body=").getBytes(TalkWithServer.UTF8);
        nextSequenceNumber++;
        System.arraycopy(prefix, 0, messageToServer, 0, prefix.length);
        // The encoder writes into messageToServer just after the prefix.
        final P64 encoder = new P64(messageToServer, prefix.length);
        int bodySize = 0;
        
        do {
            if (null != partiallySent) {
                // Example: with 4000 bytes already in the body and 5000 left of a chunk, 2000 go
                // now and 3000 stay for the next message.
                final int bytesToSend = Math.min(
                        MAX_SEND_BYTES - bodySize, 
                        partiallySent.length - partiallySentCount);
                encoder.addBytes(partiallySent, partiallySentCount, bytesToSend);
                partiallySentCount += bytesToSend;
                if (partiallySentCount == partiallySent.length) {
                    partiallySent = null;
                }
                bodySize += bytesToSend;
            }
            if (bodySize >= MAX_SEND_BYTES) {
                break;
            }
            synchronized (lock) {
                // A null poll means the queue is drained and ends the loop.
                partiallySent = sendQueue.poll();
            }
            partiallySentCount = 0;
        } while (null != partiallySent);
        
        encoder.flush();
        
        messageToServerSize = encoder.getLength();
    }
    
    /** 
     * Discard the rest of the response.
     * @param inputStream The stream to read to the end of.
     * @throws IOException If anything goes wrong.
     */
    private static void readToEnd(final InputStream inputStream) throws IOException
    {
        // A single skip may stop early; the response body is not read.
        inputStream.skip(Long.MAX_VALUE);
    }

    /**
     * This routine does all the writing for the life of the connection. 
     * Started by the read thread once the write URL is known. 
     */
    private void writeThreadFunction () {
        try { // For any RuntimeException that might slip through.
            // Loop forever.
            for (;;) {
                // Wait for data to be ready.  
                waitForSomethingInTheQueue();
                // The wait also ends when the shutdown flag is set, so check for that here.
                if (pleaseStopNow) {
                    return;
                }
                // Build a message from items on the send queue, encode it, etc.
                createMessageToServer();

                int retryCount = 0;

                // Loop until we have sent the message to the server.
                for(;;) {
                    if (pleaseStopNow) {
                        return;
                    }
                    // Every attempt after the first is reported to the owner before it is made.
                    if (retryCount > 0) {
                        // Tell the owner that we are retrying.
                        try {
                            callbacks.onAutoRetry(this, "HTTP auto retry");
                        } catch (Exception ex) {
                            logger.warn("Exception in callback", ex);
                        }
                    }
                    retryCount++;
                    // Three attempts at most; after the third failure the whole connection is
                    // closed.
                    if (retryCount > 3) {
                        // Too many retries. Disconnect all and return.
                        disconnect();
                        return;
                    }

                    HttpURLConnection connection = null;
                    OutputStream outputStream = null;
                    InputStream inputStream = null;

                    try {
                        connection = (HttpURLConnection) writeUrl.openConnection();
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty(
                                "Content-Type", "application/x-www-form-urlencoded");
                        connection.setReadTimeout(timeout);
                        connection.setConnectTimeout(timeout);
                        connection.setUseCaches(false);
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setRequestProperty(
                                "Content-Length", Integer.toString(messageToServerSize));

                        outputStream = connection.getOutputStream();
                        outputStream.write(messageToServer, 0, messageToServerSize);
                        outputStream.flush();
                        outputStream.close();
                        // Cleared so the finally block does not close the stream a second time.
                        outputStream = null;
                        inputStream = connection.getInputStream();
                        readToEnd(inputStream);

                        // A non-200 reply counts as a failure and sends the same message again,
                        // with the same sequence number.
                        final int httpReturnCode = connection.getResponseCode();
                        if (httpReturnCode == HttpURLConnection.HTTP_OK) {
                            break;
                        }
                    }
                    catch(IOException ex) {
                        // IO Exception. Don't break out, just go around and reconnect.
                    }
                    finally {
                        try {
                            if (null != inputStream) {
                                inputStream.close();
                            }
                            if (null != outputStream) {
                                outputStream.close();
                            }
                        } catch (IOException ex) {
                            if (null != connection ) {
                                connection.disconnect();
                            }
                        }
                    }
                }
            }
        } catch (RuntimeException ex) {
            logger.warn("Unexpected exception", ex);
            disconnect();
            return;
        }
    }

    /**
     * A URL to write to, based on the name returned to us.
     */
    private URL writeUrl;

}
