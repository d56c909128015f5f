// A stand-in for the market-alerts server, for running and testing the client here: one client
// connection (protocol.md §1.1). It takes the client's bytes in order from whatever carries them
// (a TCP socket; HTTP POST bodies can be fed the same way): the two uncompressed handshake lines,
// then one zlib stream of length-prefixed messages. Its replies go out as frames (id, size, body)
// on one zlib stream that is sync-flushed after every frame and never finished.
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class Session {
	final StandIn server;
	private final OutputStream out;
	private final Closeable carrier;
	private int handshakeLines;
	private int lastByte;
	private final Inflater inflater = new Inflater();
	private final Deflater deflater = new Deflater(5);
	/** Inflated bytes not yet read as messages. */
	private byte[] inflated = new byte[8192];
	private int inflatedLength;
	private volatile boolean closed;
	/** Streaming requests by name (e.g. "login", "history", "top_list") to their message ids. */
	private final Map<String, Integer> channels = new ConcurrentHashMap<>();
	/** This connection's windows (alert windows, top lists, ...) by window_id. */
	final Map<String, Object> windows = new ConcurrentHashMap<>();

	// Sign-in state (SessionCommands).
	String loginType;
	String serverChallenge;
	boolean wrongResponseSent;
	boolean verifyReceived;
	volatile boolean signedIn;

	// The get_alerts request being held, 0 for none, and since when (AlertCommands; guarded by this).
	int heldGetAlerts;
	long heldSince;

	/**
	 * @param out where the framed replies go
	 * @param carrier closed when the session ends
	 */
	public Session(StandIn server, OutputStream out, Closeable carrier) {
		this.server = server;
		this.out = out;
		this.carrier = carrier;
	}

	/** Takes the next bytes the client sent. */
	public void receive(byte[] data, int offset, int length) throws IOException {
		while (handshakeLines < 2 && length > 0) {
			int b = data[offset++];
			length--;
			if ('\n' == b && '\r' == lastByte) {
				handshakeLines++;
			}
			lastByte = b;
		}
		if (0 == length) {
			return;
		}
		inflater.setInput(data, offset, length);
		try {
			while (true) {
				if (inflated.length - inflatedLength < 4096) {
					inflated = Arrays.copyOf(inflated, inflated.length * 2);
				}
				int count = inflater.inflate(inflated, inflatedLength, inflated.length - inflatedLength);
				if (0 == count) {
					break;
				}
				inflatedLength += count;
			}
		} catch (DataFormatException ex) {
			throw new IOException("bad zlib data from the client", ex);
		}
		readMessages();
	}

	private int intAt(int position) {
		return ByteBuffer.wrap(inflated, position, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	/** Dispatches every complete message: pairs of length-prefixed key and value, ended by a key length of 0. */
	private void readMessages() throws IOException {
		int start = 0;
		while (true) {
			Map<String, String> message = new HashMap<>();
			int position = start;
			boolean complete = false;
			while (position + 4 <= inflatedLength) {
				int keyLength = intAt(position);
				position += 4;
				if (0 == keyLength) {
					complete = true;
					break;
				}
				if (keyLength < 0 || position + keyLength + 4 > inflatedLength) {
					break;
				}
				String key = new String(inflated, position, keyLength, StandardCharsets.UTF_8);
				position += keyLength;
				int valueLength = intAt(position);
				position += 4;
				if (valueLength < 0 || position + valueLength > inflatedLength) {
					break;
				}
				message.put(key, new String(inflated, position, valueLength, StandardCharsets.UTF_8));
				position += valueLength;
			}
			if (!complete) {
				break;
			}
			start = position;
			server.dispatch(this, message);
		}
		System.arraycopy(inflated, start, inflated, 0, inflatedLength - start);
		inflatedLength -= start;
	}

	/** Sends one frame. */
	public void send(int id, String body) {
		send(id, body.getBytes(StandardCharsets.UTF_8));
	}

	/** Sends one frame with a body of raw bytes. */
	public void send(int id, byte[] bytes) {
		ByteBuffer frame = ByteBuffer.allocate(8 + bytes.length).order(ByteOrder.LITTLE_ENDIAN);
		frame.putInt(id).putInt(bytes.length).put(bytes);
		synchronized (deflater) {
			if (closed) {
				return;
			}
			try {
				deflater.setInput(frame.array());
				byte[] buffer = new byte[8192];
				int count;
				do {
					count = deflater.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH);
					out.write(buffer, 0, count);
				} while (count == buffer.length);
				out.flush();
			} catch (IOException ex) {
				close();
			}
		}
	}

	/** The message's request id, or 0 when it has none (then it gets no reply). */
	public static int id(Map<String, String> message) {
		try {
			return Integer.parseInt(message.get("message_id"));
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/** Sends the one reply to a one-shot request; nothing if the message has no id. */
	public void reply(Map<String, String> message, String body) {
		reply(message, body.getBytes(StandardCharsets.UTF_8));
	}

	/** The same with a body of raw bytes. */
	public void reply(Map<String, String> message, byte[] body) {
		int id = id(message);
		if (id > 0) {
			send(id, body);
		}
	}

	/** Keeps a streaming request's id under a name, for sendOn. */
	public void openChannel(String name, Map<String, String> message) {
		int id = id(message);
		if (id > 0) {
			channels.put(name, id);
		}
	}

	/** Sends a frame on a streaming request opened under this name; false if there is none. */
	public boolean sendOn(String name, String body) {
		Integer id = channels.get(name);
		if (null == id) {
			return false;
		}
		send(id, body);
		return true;
	}

	public boolean isClosed() {
		return closed;
	}

	/** Ends the session and its carrier. */
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		try {
			carrier.close();
		} catch (IOException ex) {
			// Already gone.
		}
		server.closed(this);
	}
}
