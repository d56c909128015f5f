package com.meldevik.serverconnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A connection based on TCP/IP sockets.
 *
 * This does a lot of threading for thread safety and to avoid some strange
 * behaviors in various Java APIs (like Socket.connect() and
 * Socket.disconnect()) that can cause for unexpected libraries to
 * block. 
 * 
 **/

class TcpIpConnection implements IConnection {
	private enum Status {
		/**
		 * We just did new connection() and we haven't called connect() yet.
		 **/
		created,
		/**
		 * We have done connect() and we don't yet know if it succeeded 
		 * or failed.
		 **/
		connectionStarted,
		/**
		 * We're fully connected.  We may or may not be aware of it.
		 **/
		connected,
		/**
		 * We're disconnected or are in the process of disconnecting.
		 * We may or may not know it.
		 **/
		disconnected,
	};

	public TcpIpConnection(
			SocketAddress socketAddress,
			IConnectionCallbacks connectionCallbacks) {
		assert null != connectionCallbacks;
		this.connectionCallbacks = connectionCallbacks;
		this.socketAddress = socketAddress;
		status = Status.created;
		currentThreadNumber = threadNumber.addAndGet(1);
	}
	
	@Override
	public void disconnect() {
		disconnect("Client requested disconnect.");
	}
	
	public void disconnect(String reason, Exception exception) {
		if (null==exception)
			disconnect(reason);
		else
			if (null==reason)
				disconnect("Unexpected exception:  " + exception.getMessage());
			else
				disconnect(reason + "  (Exception:  " + exception.getMessage() + ")");
	}
	
	public void disconnect(String reason) {
		synchronized (mutex) {
			// The first reason wins: later calls keep the original explanation, and nothing is
			// recorded once already disconnected.
			if (null==lastError  &&  status != Status.disconnected) {
				lastError = reason;
			}
			switch (status) {
			case connected:
				try {
					// Closing the socket unblocks the read thread, which then calls disconnect()
					// again; that second call only reaches the already-disconnected path.
					socket.close();
				} catch (IOException e) {
					// That's okay.
				}
				break;
			case created:
			case connectionStarted:
			case disconnected:
				break;
			}
			// Set even from created or connectionStarted, so a write thread still inside
			// Socket.connect() sees this afterwards and closes its own socket.
			status = Status.disconnected;
			// A null queue tells the write thread to exit; the notify wakes it if it is waiting on
			// an empty queue.
			if (null != sendQueue) {
				sendQueue = null;
				mutex.notify();
			}
		}
		// Called outside the mutex because callbacks must not run while it is held.
		sendClose();
	}
	
	/**
	 * Makes sure the connection is closed when this object is collected.
	 **/
	@Override
    protected void finalize() throws Throwable {
		disconnect();
        super.finalize();
    }
	
	private final IConnectionCallbacks connectionCallbacks;
	private final SocketAddress socketAddress;
	private Socket socket;
	private volatile Status status = Status.created;
	/**
	 * You must have this to use any of the other member variables.  Lock it
	 * when you get here and don't lock it to call the "callback" or
	 * "disconnect()" methods.  Also, since we use it with "wait" and
	 * "notify" methods, we should not block on anything else while we
	 * have it. 
	 **/
	private final Object mutex = new Object();
	
	/**
	 * A global thread number.  Just used to differentiate thread
	 * names.   Supports debugging only.
	 **/
	private static final AtomicInteger threadNumber = new AtomicInteger();
	/**
	 * The thread number for this instance.  Just used to differentiate thread
	 * names.  Supports debugging only.
	 **/
	private final int currentThreadNumber;
	
	@Override
	public void connect() {
		synchronized (mutex) {
			// A second connect() would start a second write thread on the same instance.
			if (status != Status.created)
				throw new IllegalStateException("Only call connect() once.");
			status = Status.connectionStarted;
			// Socket.connect() can block, so the whole connection is made on this thread rather
			// than the caller's.
			Thread writeThread = new Thread(new Runnable() {
				@Override
				public void run() {
					writeThreadFunction();
				}}, "TI Write-" + currentThreadNumber);
			writeThread.setDaemon(true);
			writeThread.start();
		}
	}
	
	private static void SetSocksVersion(String value) {
	}
	private static String SocksUsername;
	private static String SocksPassword;

	private static String SocksAddress;

	private static String SocksPort;

	/**
	 * Messages waiting to be written.  Null once we are disconnected.
	 * Only safe to read or write when we have the mutex.
	 **/
	private List<byte[]> sendQueue = new ArrayList<byte[]>();
	
	private void writeThreadFunction() {
		assert status == Status.connectionStarted;
		// First make the basic connection.
		try {
			socket = new Socket();
			// No timeout is given, so this can block for as long as the platform allows.
			socket.connect(socketAddress);
		} catch (IOException e) {
			disconnect("Unable to connect.", e);
			return;
		}
		boolean abortImmediately = false;
		// We have a connection.
		synchronized (mutex) {
			if (status == Status.disconnected) {
				// Another thread must have called disconnect().  Don't go through
				// with this.
				abortImmediately = true;
			}
			else {
				assert status == Status.connectionStarted;
				status = Status.connected;
			}
		}
		if (abortImmediately) {
			try {
				socket.close();
			} catch (IOException e) {
				// That's okay.
			}
			return;
		}

		// At this point we are certainly connected.
		new Thread(new Runnable() {
			@Override
			public void run() {
				readThreadFunction();
			}}, "TI Read-" + currentThreadNumber).start();
		OutputStream stream;
		// Get the output stream.
		try {
			stream = socket.getOutputStream();
		} catch (IOException e) {
			disconnect("Unable to access output.", e);
			return;
		}
		
		// Check for messages.
		while (true) {
			List<byte[]> sendThisTime = null;
			synchronized (mutex) {
				if (null == sendQueue) {
					// Disconnected by client.
					return;
				}
				// Waits without a loop: after any wake-up it goes round the outer loop and
				// rechecks the queue and null.
				if (sendQueue.isEmpty())
					try {
						mutex.wait();
					} catch (InterruptedException e) {
						// That's okay.
					}
				else {
					// Swaps the whole list out so writing happens without the mutex, letting
					// send() keep queueing meanwhile.
					sendThisTime = sendQueue;
					sendQueue = new ArrayList<byte[]>();
				}
			}
			// Send the message if any.
            if (null != sendThisTime) {
				// Yes, we have one.
				for (byte[] currentArray : sendThisTime) {
					try {
						stream.write(currentArray);
					} catch (IOException e) {
						disconnect("Unable to write.", e);
						return;
					}
				}
			}
		}
	}
	
	private void readThreadFunction() {
		InputStream stream;
		// get the input stream.
		try {
			stream = socket.getInputStream();
		} catch (IOException e) {
			disconnect("Unable to access input.", e);
			return;
		}
		// One buffer is reused for every read; onRead must copy any bytes it keeps, because the
		// next read overwrites them.
		byte[] buffer = new byte[2048];
		int bytesRead;
		// read the input.
		try {
			while (true) {
				// Yes, our read call doesn't include a timeout.
				bytesRead = stream.read(buffer);
				// A negative count means the server closed its side.
				if (bytesRead < 0) {
					// end of stream reached.
					disconnect("Disconnected by server.");
					return;
				}
				// Only the first bytesRead bytes of buffer are valid.
				connectionCallbacks.onRead(buffer, bytesRead, this);
			}
		} catch (IOException e) {
			disconnect("Unable to read.", e);
			return;
		}
	}
	
	@Override
    public void send(List<byte[]> messages) {
		synchronized (mutex) {
			if (null!=sendQueue) {
				// Messages are kept in order and written in the order queued; after disconnect
				// they are silently dropped.
				sendQueue.addAll(messages);
				mutex.notify();
			}
			// Else
			// We must be disconnected.  Just drop the message.
		}
	}
    
    @Override
    public void send(byte[] message) {
        synchronized (mutex) {
            if (null!=sendQueue) {
                sendQueue.add(message);
                mutex.notify();
            }
            // Else
            // We must be disconnected.  Just drop the message.
        }
    }
	
	private boolean closeSent = false;
	
	/**
	 * A wrapper around our final call to the callback.  Any exception
	 * thrown by the callback is ignored.
	 * 
	 * This checks that it has not been called already.
	 **/
	private void sendClose() {
		boolean needToSend;
		synchronized (mutex) {
			// Checked and set under the mutex so onClosed runs at most once even if several
			// threads disconnect together.
			needToSend = !closeSent;
			closeSent = true;
		}
		if (needToSend)
			try {
				connectionCallbacks.onClosed(this, lastError);
			} catch (Exception e) {
				// Ignore exceptions from the callback.
			}
	}
	
    /** 
     * Has an explanation for why the connection was terminated / won't work.
     * Normally the description would eventually be passed into a call to
     * onClosed.
     **/
    private String lastError;
}
