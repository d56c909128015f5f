package com.meldevik.serverconnection;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A Java client communicating with a ChartScript server process.
 * 
 * The basic usage is pretty simple.  The constructor takes a pointer
 * to an object that fabricates new instances of IConnection, the 
 * connect() method is used to establish the connection,
 * the sendMessage() method sends requests to the server,
 * and the IListener interface is used to notify the caller 
 * of important events.
 * 
 */
public class TalkWithServer {

	/**
	 * We use the log4j logger for this class.
	 */
	private static final Logger logger = Logger.getLogger(
			TalkWithServer.class.getName());

	/**
	 * The interface a client would use to learn 
	 * about important events relating to the 
	 * operation of a TalkWithServer object.
	 * 
	 */
	public interface IListener {
		
		/**
		 * Let the client know when the connection has been dropped.
		 * 
		 * @param errorMessage Generally a short explanation of why
		 * the connection was dropped. An empty string, rather 
		 * than a null value, may be passed.
		 */
		void onDisconnected(String errorMessage);
		
		/**
		 * We've lost our connection, but a new one will be
		 * started automatically.
		 * 
		 * @param msg A description of why the connection was lost.
		 */
		void onAutoRetry(String msg);
		
		/**
		 * We've just received a response from the server
		 * and are about to pass it along to the destination.
		 * This value is useful when displaying the traffic to
		 * the screen, as when developing or debugging.
		 * 
		 * @param response This and everything inside is part 
		 * of the internal message we just got from the server.
		 * For an error response the fields are empty.
		 */
		void onMessagePreview(PreviewArgs response);
	}
	
	/**
	 * Describe the state of the TalkWithServer.
	 * 
	 */
	public enum Status {
		/**
		 * This object has not been connected yet.
		 */
		scsNew,
		/**
		 * The object is connected to the server.
		 */
		scsConnected,
		/**
		 * We have disconnected and will not allow any more messages 
		 * to be sent.
		 */
		scsDisconnected
	}
	
	/**
	 * This class describes a response as it comes across the
	 * socket, but before it is passed to the requester.
	 * 
	 *
	 */
	public static class PreviewArgs {
		/**
		 * All fields stay null or 0 for error previews.
		 */
		public byte [] body;
		public Date originalTimestamp;
		public Map<String, byte[]> originalRequest;
		public int msgId;
	}
	
	/**
	 * This method takes a sequence of Objects and creates a Map of string/byte[] pairs.
	 * The Objects have the following properties:
	 * <ol>
	 * <li>The first object in a pair is assumed to always be a String object.
	 * <li>The second object in a pair can be a variety of Object types.
	 * </ol>
	 * The conversion to a Map of string/byte[] pairs uses the following approach:
	 * <ol>
	 * <li>A String object is converted into an array of bytes using UTF8 and the String method <i>getBytes</i>.
	 * <li>A byte[] object is simply transferred to the Map without any further checking.
	 * <li>A Date object is converted into a long using <i>ServerFormats::toTimeT</i>, then converted to string using
	 * <i>Long.toString</i>, and then converted to an array of bytes using UTF8 and the String method <i>getBytes</i>.
	 * <li>A Double object is converted into a string using <i>ServerFormats::toString</i>, then converted to 
	 * an array of bytes using UTF8 and the String method <i>getBytes</i>.
	 * <li>All other Object types are converted into a string using Object::toString,
	 * then into an array of bytes using UTF8 and the String method <i>getBytes</i>.
	 * </ol>
	 * Pairs with a null name or a null value are skipped.
	 * If there is an odd number of arguments this code returns null.
	 * @param args The Objects used to create a Map where each "pair" of objects are used to create one 
	 * string/byte[] pair.
	 * @return Null upon failure; otherwise, a Map of string/byte[] pairs.
	 */
	public static Map<String, byte[]> createMessage(Object... args) {
		return createMessageFromArray(args);
	}

	/**
	 * As createMessage(), but takes an array.
	 * We use the UTF8 character set, not the default one for the platform.
	 */
	public static Map<String, byte[]> createMessageFromArray(Object[] args)
	{
		// An odd count gives null rather than a partial map, so callers must check for null.
		if (args.length % 2 != 0)
			return null;
		final Map<String, byte[]> result = new HashMap<String, byte[]>();
		for (int i = 0; i < args.length; i += 2) {
			// A non-String name throws ClassCastException.
			final String argName = (String)args[i];
			final Object argValue = args[i+1];
			if (null == argName)
				continue;
			if (null == argValue)
				continue;
			byte[] argAsBytes;
			if (argValue instanceof byte[]) {
				// The caller's array is stored without a copy, so later changes to it show up in
				// the message.
				argAsBytes = (byte[])argValue;
			} else {
				String argAsString;
				if (argValue instanceof Date) {
					long toTimeOffset = ServerFormats.toTimeT((Date)argValue);
					argAsString = Long.toString(toTimeOffset);
					argAsBytes = argAsString.getBytes(UTF8);
				} else if (argValue instanceof Double) {
					double toNumber = (Double)argValue;
					argAsString = ServerFormats.toString(toNumber);
					argAsBytes = argAsString.getBytes(UTF8);
				} else {
					argAsString = argValue.toString();
					argAsBytes = argAsString.getBytes(UTF8);
				}
			}
			// With duplicate names, the last one wins.
			result.put(argName, argAsBytes);
		}
		return result;
	}

	private final Object lock = new Object();
	private final IConnection connection;

	/**
	 * The first error reported, if any.
	 */
	private String errorMessage;

	/**
	 * Write the error message to the error message, if and only
	 * there isn't already an error message.
	 * 
	 * @param newMessage The new message to write to the error 
	 * message.  Maybe.
	 */
	private void setErrorMessage(String newMessage) {
		// Only the first error is kept, so the cause reported on disconnect is the earliest one,
		// not the most recent.
		synchronized (lock) {
			if (null == errorMessage)
				errorMessage = newMessage;
		}
	}
	
	/**
	 * Update internal variables when the connection fails.  Be aware 
	 * that this may be called multiple times in a row if necessary.
	 */
	private void connectionDown() 
	{
		final List<OutstandingRequest> outstandingRequests;
		// Only the first call goes past this check; setting status and taking the list under the
		// lock makes later calls return early. Outside the lock the list belongs to this call
		// alone.
		synchronized (lock) {
			if (status == Status.scsDisconnected)
				return;
			else
				status = Status.scsDisconnected;
			outstandingRequests = this.outstandingRequests;
			this.outstandingRequests = null;
		}
		// Copied once because disconnect() may set miscCallbacks to null from another thread.
		IListener savedCallbacks = miscCallbacks;
		if (savedCallbacks != null)
		{
			try 
			{
				String report = errorMessage;
				if (null == report)
					report = "";
				savedCallbacks.onDisconnected(report);
			}
			catch (Exception ex) 
			{
				logger.warn(ex);
			}
		}
		// Every pending request, streaming ones included, gets a null response after the
		// disconnect notice. Callbacks run outside the lock so they can call back into this
		// object.
		for (OutstandingRequest request : outstandingRequests) {
			if (request != null && request.callback != null)
				sendErrorResponse(request.clientId, request.callback, request.streaming);
		}
	}

	/**
	 * Outgoing data buffer; currently unused.
	 */
	private final List <byte []> outgoingBuffer = new ArrayList <byte []> ();
	
	/**
	 * Buffered bytes to be compressed.
	 * 
	 * We buffer up to one set of bytes before passing them on to 
	 * the compressor.  If we don't do this, then we can't possibly 
	 * know whether we need to flush() the compressor or not.
	 */
	private byte[] toCompress;

	/**
	 * This object is used for compressing bytes before sending them to 
	 * the server.
	 */
	private final ZStream compressor = new ZStream();

	private void sendBytes(byte [] data)
	{
		connection.send(data);
	}

	/**
	 * Take data and encode it for transmission to the server.
	 * Compress it.  Send it.
	 * 
	 * @param data Data to be compressed.
	 * @param flush If true, tell the compressor to flush after
	 * the new data has been written.
	 */
    private void compressAndSendBytes(byte[] data, boolean flush)
    {
    	compressor.next_in = data;
    	compressor.next_in_index = 0;
    	compressor.avail_in = compressor.next_in.length;
    	do {
        	// A new output array each pass, because the array is passed to send() and must not be
        	// reused.
        	compressor.next_out = new byte[10240];
        	compressor.next_out_index = 0;
        	compressor.avail_out = compressor.next_out.length;
        	compressor.deflate(
        			(flush 
        					? JZlib.Z_SYNC_FLUSH
        					: JZlib.Z_NO_FLUSH));
        	if (compressor.next_out_index > 0)
        	{
        		// Trimmed so only the bytes deflate produced are sent.
        		if (compressor.next_out_index < compressor.next_out.length)
        			compressor.next_out = Arrays.copyOf(
        					compressor.next_out, 
        					compressor.next_out_index);
        		sendBytes(compressor.next_out);
        	}
    	} while (compressor.avail_in > 0 || compressor.avail_out == 0);
    }
    
    /**
     * Take data and buffer it for transmission to the server.
     * 
     * @param data Compress this data.
     */
    private void compressAndSendBytes(byte[] data)
    {
    	if (data.length == 0)
    		return;
    	// Holding back the newest chunk means the last chunk of a message is the one deflated with
    	// Z_SYNC_FLUSH, which flushCompressionBuffer() relies on.
    	if (toCompress != null)
    		compressAndSendBytes(toCompress, false);
    	toCompress = data;
    }
	
	/**
	 * Compress the given integer as four little-endian bytes.  
	 * Then send the results to the server.
	 * 
	 * @param toSend Compress this data.
	 */
	private void compressAndSendInteger(int toSend)
	{
		// Little-endian, e.g. 300 becomes 44, 1, 0, 0.
		byte[] sendStuff = new byte[4];
		sendStuff[0] = (byte)toSend;
		sendStuff[1] = (byte)(toSend >> 8);
		sendStuff[2] = (byte)(toSend >> 16);
		sendStuff[3] = (byte)(toSend >> 24);
		compressAndSendBytes(sendStuff);
	}

	/**
	 * Compress and send the given data to our server using the standard format.
	 * In as much as this method sends data to the server, it is equivalent to
	 * TalkWithServer.compressAndSendInteger(data.length)
	 * TalkWithServer.compressAndSendBytes(data).
	 * 
	 * @param data Send this data to the server using the standard prefix for size.
	 */
	private void compressAndSendWithSize(byte [] data)
	{
		// Every field goes out as a 4-byte length followed by that many bytes; a length of 0 ends
		// the message.
		compressAndSendInteger(data.length);
		compressAndSendBytes(data);
	}
	
	/**
	 * Our default character set, for those situations
	 * where other character sets are not supported.
	 */
	public static final Charset UTF8 = Charset.forName("UTF-8");
	
	/**
	 * Compress the given String.  Then send the results to the server.
	 * This method is equivalent to calling String.getBytes(UTF8) 
	 * followed by compressAndSendWithSize(byte []).
	 * 
	 * @param data Compress and send this data to the server.
	 */
    private void compressAndSendWithSize(String data)
    {
		compressAndSendWithSize(data.getBytes(UTF8));
    }

    /**
     * If we have any bytes waiting for compression, then go ahead
     * and compress them and send them.  If we don't have any bytes
     * waiting for compression, then definitely don't bother doing
     * anything.
     */
    private void flushCompressionBuffer()
    {
    	if (toCompress != null)
    	{
    		compressAndSendBytes(toCompress, true);
    		toCompress = null;
    	}
    }
    
    /**
     * This will be set to true while a flush requested by
     * flushCompressionBufferSoon() is pending, and set back to
     * false after flushCompressionBuffer() has run.
     */
    private volatile boolean flushIsPending = false;
    
    /**
     * Call flushCompressionBuffer() through a Runnable.  Overlapping
     * calls to this method will be ignored.
     */
    private void flushCompressionBufferSoon()
    {
    	synchronized (lock) {
			if (!flushIsPending) {
				// The flag stops a second flush from being scheduled while one is still pending.
				flushIsPending = true;
				final Runnable r = new Runnable() {
					@Override
					public void run() {
						Thread.yield();
						synchronized (lock) {
							flushCompressionBuffer();
							flushIsPending = false;
						}
					}
				};
				// run() executes the Runnable on this thread while the lock is still held, so the
				// flush is done before this method returns. The lock is reentrant, so the nested
				// synchronized block does not block.
				new Thread(r).run();
			}
		}
    }

	private final ZStream decompressor = new ZStream();
	private Status status;
	private IListener miscCallbacks;
	
	private static int fromUnsignedByte(byte toConvert)
	{
		return ((int)toConvert)&0xFF;
	}
	
    private static int unmarshalInt(byte [] read, int startIndex)
    {
    	// Wire integers are 4-byte little-endian, as in compressAndSendInteger().
    	int r = fromUnsignedByte(read[startIndex]);
		r += fromUnsignedByte(read[startIndex + 1]) << 8;
		r += fromUnsignedByte(read[startIndex + 2]) << 16;
		r += fromUnsignedByte(read[startIndex + 3]) << 24;
		return r;
    }
    
    /**
     * Pass on every complete message in the decompressed data.
     * Each message is a message id, a size and a body of that size.
     * Whatever is left is moved to the start of the buffer.
     */
    private void checkForCompressedMessage()
    {
    	int decompressorPositionA = 0;
    	int decompressorPositionB;
    	// Each message needs an 8-byte header, made of the id and the size, before it can be
    	// examined.
    	while ((decompressor.next_out_index - decompressorPositionA) >= 8)
    	{
    		int msgId = unmarshalInt(
    				decompressor.next_out, 
    				decompressorPositionA);
    		int size = unmarshalInt(
    				decompressor.next_out, 
    				decompressorPositionA + 4);
    		// A negative size can only come from damaged data, so the connection is dropped
    		// instead of waiting for more bytes.
    		if (size < 0) {
                setErrorMessage("Corrupted data from server.  (size =" +
                				size + ')');
                connection.disconnect();
                return;
    		} else {
    			decompressorPositionB = decompressorPositionA + size + 8;
    			// The body is not all here yet; leave it for the next read.
    			if (decompressor.next_out_index < decompressorPositionB)
    				break;
    			else {
    				byte [] data = Arrays.copyOfRange(
    						decompressor.next_out, 
    						decompressorPositionA + 8, 
    						decompressorPositionA + 8 + size);
    				decompressorPositionA = decompressorPositionB;
    				sendGoodResponse(msgId, data);
    			}
    		}
    	}
    	if (decompressorPositionA > 0)
    	{
    		// Move the partial message to the front so the decompressor keeps appending after it;
    		// giving back the consumed space to avail_out keeps next_out_index + avail_out equal
    		// to the buffer length.
    		System.arraycopy(
    				decompressor.next_out, 
    				decompressorPositionA, 
    				decompressor.next_out, 
    				0, 
    				decompressor.next_out_index - decompressorPositionA);
    		decompressor.next_out_index -= decompressorPositionA;
    		decompressor.avail_out += decompressorPositionA;
    	}
    }
    
    /**
     * Provide information about one outstanding request.
     * 
     *
     */
	private static class OutstandingRequest {
		public IResponseListener callback;
		public boolean streaming;
		public final Date timestamp = new Date();
		public Object clientId;
		public Map<String, byte[]> originalRequest;
	}
	
	/**
	 * When requests are sent to the server, we put them into a list here 
	 * so we can keep track of what the requester is expecting to see.
	 * The index into the list plus one is the request ID number.  
	 * null values are placeholders for IDs that have been used but 
	 * are now available again.
	 */
	private List<OutstandingRequest> outstandingRequests = new ArrayList<OutstandingRequest>();

	/**
	 * Non-streaming requests get an empty preview so previews stay matched with responses; a null
	 * body tells the callback the request failed.
	 */
	private void sendErrorResponse(Object clientId, IResponseListener callback, boolean streaming) {
		IListener savedCallbacks = miscCallbacks;
		if (savedCallbacks != null && !streaming) {
			try {
				savedCallbacks.onMessagePreview(new PreviewArgs());
			} catch (Exception ex) {
				logger.warn(ex);
			}
		}
		if (callback != null) {
			try {
				callback.onResponse(null, clientId);
			} catch (Exception ex) {
				logger.warn(ex);
			}
		}
	}
	
	private void sendGoodResponse(int msgId, byte[] body) {
		final OutstandingRequest request;
		synchronized (lock) {
			if (outstandingRequests == null) return;
			// Ids are list index plus one; ids that are unknown or out of range are dropped
			// silently.
			if (msgId <= 0 || msgId > outstandingRequests.size()) return;
			request = outstandingRequests.get(msgId - 1);
			if (request == null) return;
			// The slot of a one-shot request is freed for reuse; streaming requests keep theirs
			// until disconnect.
			if (!request.streaming) {
				outstandingRequests.set(msgId - 1, null);
			}
		}
		if (request.callback != null) {
			final IListener savedCallbacks = miscCallbacks;
			if (savedCallbacks != null) {
				try	{
					PreviewArgs args = new PreviewArgs();
					args.body = body;
					args.originalTimestamp = request.timestamp;
					args.originalRequest = request.originalRequest;
					args.msgId = msgId;
					miscCallbacks.onMessagePreview(args);
				}
				catch (Exception ex) {
					logger.warn(ex);
				}
			}
			try {
				request.callback.onResponse(body, request.clientId);
			} catch (Exception ex) {
				logger.warn(ex);
			}
		}
	}
	
	/**
	 * Create a new object which communicates with our
	 * server.
	 * 
	 * @param initialSource Creates the connection to the
	 * desired server.
	 * 
	 * @param initialCallbacks We'll send event notifications
	 * to the given object.
	 */
	public TalkWithServer (
			IConnectionFactory initialSource,
			IListener initialCallbacks) {
		// Compression level 5; both streams keep their state for the whole connection, so bytes
		// must be sent and read in order.
		compressor.deflateInit(5);
		decompressor.inflateInit();
		miscCallbacks = initialCallbacks;
		connection = initialSource.createConnection(new IConnectionCallbacks() {

			@Override
			public void onRead(byte[] read, int count, IConnection connection) {
				onReadFromSocket(read, count, connection);
			}

			@Override
			public void onClosed(IConnection connection, String errorMessage) {
				TalkWithServer.this.setErrorMessage(errorMessage);
				TalkWithServer.this.connectionDown();
			}

			@Override
			public void onAutoRetry(IConnection source, String msg) {
				IListener savedCallbacks = miscCallbacks;
				if (savedCallbacks != null) {
					try {
						savedCallbacks.onAutoRetry(msg);
					} catch (Exception ex) {
						logger.warn(ex);
					}
				}
			}
			
		});
	}

	/**
	 * The connection has yielded some data.
	 * 
	 * This method responds to the read from the socket by 
	 * decompressing it and passing on complete messages.
	 */
	private void onReadFromSocket(byte[] read, int count, IConnection connection) 
	{
		decompressor.next_in = read;
		decompressor.next_in_index = 0;
		decompressor.avail_in = count;
		if (decompressor.next_out == null) {
			// The buffer is created lazily, and it keeps undelivered partial messages between
			// reads.
			decompressor.next_out = new byte[1024];
			decompressor.avail_out = decompressor.next_out.length;
			decompressor.next_out_index = 0;
		}
		boolean outputBufferFull = false;
		boolean error = false;
		while (((decompressor.avail_in > 0) || outputBufferFull) && !error)
		{
			// Doubling keeps at least 100 free bytes for inflate; avail_out grows by the old
			// length, which is exactly the space added.
			if (decompressor.avail_out < 100) {
				decompressor.avail_out += decompressor.next_out.length;
				decompressor.next_out = Arrays.copyOf(
						decompressor.next_out, 
						decompressor.next_out.length * 2);
			}
			try {
				int ret = decompressor.inflate(JZlib.Z_SYNC_FLUSH);
				if (ret == JZlib.Z_OK)
					;
				else if (outputBufferFull && ret == JZlib.Z_BUF_ERROR)
					;
				else error = true;
			} catch (Exception inner) {
				// Something failed at a low level.  Stop trying.
				error = true;
				logger.warn(inner);
			}
			outputBufferFull = (decompressor.avail_out == 0);
			if (!error)
				checkForCompressedMessage();
		}
		if (error) {
			setErrorMessage("Corrupted data from server.  (ZLIB)");
            connection.disconnect();
		}
	}
	
	/**
	 * Connect to the server we were told to use and ask it to
	 * use zlib compression for input and output.
	 */
	public void connect() {
	    connection.connect();
    	// This handshake is sent uncompressed before any zlib data; the server must see it first.
    	String rawString = "command=set_output&mode=zlib\r\n" +
    			"command=set_input&mode=zlib\r\n";
    	byte[] rawBuf = rawString.getBytes(UTF8);
    	sendBytes(rawBuf);
	}

	/**
	 * Return true if the field pair should be included.
	 * 
	 * We ignore it if the name is null or empty, if the name is 
	 * "message_id" or if the value is null.
	 * 
	 * @param field A name/value pair.
	 * @return True if this field should be included in any message.
	 */
	private static boolean validField(Map.Entry<String, byte[]> field)
	{
		String key = field.getKey();
		// "message_id" is reserved because sendMessage() writes it itself from the request slot.
		if (null == key || key.isEmpty() || "message_id".equals(key))
			return false;
		else if (null == field.getValue())
			return false;
		return true;
	}
	
	/**
	 * Return true if the given message has at least one valid field.
	 * 
	 * @param message A collection of name/value pairs.
	 * @return true if sending the message might possibly work.
	 */
	private static boolean validMessage(Map<String, byte[]> message) 
	{
		for (Map.Entry<String, byte[]> x : message.entrySet())
		{
			if (validField(x))
				return true;
		}
		return false;
	}

	/**
	 * 
	 * @return Describe the state of the connection.
	 */
	public Status getStatus() {
		return status;
	}
	
	/**
	 * Receives the response to a request.
	 * 
	 */
	public interface IResponseListener {
		void onResponse(byte[] responseBody, Object clientId);
	}
	
	/**
	 * Send the given message to the server, along with our
	 * callback.
	 * 
	 * If we're disconnected or the message has no valid fields,
	 * the callback immediately gets a null response.
	 * 
	 * @param message A collection of name/value pairs.
	 * 
	 * @param callback If the operation is successful, then 
	 * we will give the response to the given callback, assuming 
	 * the callback is not null.  Otherwise, null is given if we
	 * get any serious error at any point in the process.
	 * 
	 * @param streaming If this is set, then do not allow us to
	 * dispose of the callback.  We will keep it indefinitely and
	 * we will call it multiple times.
	 * 
	 * @param clientId Passed back to the callback with each response.
	 */
	public void sendMessage(
			Map<String, byte[]> message, 
			IResponseListener callback,
			boolean streaming,
			Object clientId)
	{
		synchronized (lock) {
			// A disconnected status or a message with no valid fields both lead to a null response
			// for the callback.
			if (status == Status.scsDisconnected || !validMessage(message))
				// Respond as though we lost the connection as soon as the message was 
				// received, outside of the locked section of code.
				;
			else {
				assert outstandingRequests != null : "Invariant:  " +
						"(status == disconnected) <==> (outstandingRequests == null)";
				// Without a callback no id is sent and no slot is kept, so any reply is ignored.
				int msgId = 0;
				if (callback != null) {
					final OutstandingRequest newRequest = new OutstandingRequest();
					newRequest.callback = callback;
					newRequest.streaming = streaming;
					newRequest.clientId = clientId;
					newRequest.originalRequest = message;
					// Reuse the lowest free slot so ids stay small; the list only grows when every
					// slot is taken.
					for (int i = 0; i < outstandingRequests.size(); ++i) {
						if (outstandingRequests.get(i) == null) {
							msgId = i + 1;
							outstandingRequests.set(i, newRequest);
							break;
						}
					}
					if (msgId == 0) {
						msgId = outstandingRequests.size() + 1;
						outstandingRequests.add(newRequest);
					}
				}
				if (msgId != 0){
					compressAndSendWithSize("message_id");
					compressAndSendWithSize(Integer.toString(msgId));
				}
				for (Map.Entry<String, byte[]> x : message.entrySet()) 
				{
					if (!validField(x))
						;
					else {
						// Send pairs of <string length+string data> sections, 
						// with length specified as a four byte (signed) littleendian integer, 
						// terminated with another integer of value zero.
						String key = x.getKey();
			            compressAndSendWithSize(key);
			            compressAndSendWithSize(x.getValue());
					}
				}
		        compressAndSendInteger(0);
		        // Flushing only after the terminating zero means the whole message leaves in one
		        // sync-flushed block.
		        flushCompressionBufferSoon();
		        return;
			}
		}
		sendErrorResponse(clientId, callback, streaming);
	}

    /**
     * As sendMessage($x, $y, $z, null).
     * 
     * @param message A collection of name/value pairs.
     * @param callback Use this method to report the response.
     * @param streaming Keep the callback for multiple responses.
     */
	public void sendMessage(
			Map<String, byte[]> message, 
			IResponseListener callback, 
			boolean streaming) {
		sendMessage(message, callback, streaming, null);
    }

	/**
	 * As sendMessage($x, $y, false).
	 * 
	 * @param message A collection of name/value pairs.
     * @param callback Use this method to report the response.
	 */
	public void sendMessage(Map<String, byte[]> message, 
			IResponseListener callback) {
		sendMessage(message, callback, false, null);
	}

	/**
	 * As sendMessage($x, null).
	 * 
	 * @param message A collection of name/value pairs.
	 */
	public void sendMessage(Map<String, byte[]> message) {
		sendMessage(message, null, false, null);
	}
	
	/**
	 * Disconnect from the server.
	 * Stop processing now.
	 * 
	 */
	public void disconnect() {
		// Cleared first so a user-requested disconnect sends no onDisconnected notice; outstanding
		// callbacks still get null.
		miscCallbacks = null;
		connectionDown();
		connection.disconnect();
	}

	/**
	 * When garbage collection happens and we're not explicitly disposed.
	 *
	 * @throws Throwable From the superclass finalizer.
	 */
	@Override
	protected void finalize() throws Throwable {
		disconnect();
		super.finalize();
	}
	
	public static String bytesToStr(byte [] bytes) {
		return new String(bytes, UTF8);
	}
	
}
