package com.meldevik.serverconnection;

import static com.meldevik.StandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import com.meldevik.StandInFixture;

/** The HTTP transport: the long GET and the P64 POSTs carry the protocol to the stand-in and back. */
class HttpConnectionTest {

	/**
	 * The padding forces the message across several POSTs; a reply proves the server joined them
	 * back together.
	 */
	@Test
	void pingOverHttpGetsAReply() {
		String initialUrl = StandInFixture.start().getHttpTransportUrl();
		TalkWithServer talk = new TalkWithServer(new HttpConnectionFactory(initialUrl), null);
		try {
			talk.connect();
			// Random letters deflate to more than the 6000 bytes of one POST, so the message arrives
			// in several POSTs that the server must join in sequence order.
			char[] padding = new char[20000];
			// The fixed seed gives the same padding, and so the same split into POSTs, on every
			// run.
			Random random = new Random(1);
			for (int i = 0; i < padding.length; i++) {
				padding[i] = (char) ('a' + random.nextInt(26));
			}
			AtomicReference<String> reply = new AtomicReference<>();
			talk.sendMessage(TalkWithServer.createMessage("command", "ping", "response", "1",
					"padding", new String(padding)),
					(body, clientId) -> reply.set(null == body ? "disconnected" : TalkWithServer.bytesToStr(body)));
			assertTrue(waitFor(5, () -> null != reply.get()));
			assertTrue(reply.get().contains("<API>"), reply.get());
		} finally {
			talk.disconnect();
		}
	}
}
