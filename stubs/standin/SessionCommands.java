// A stand-in for the market-alerts server, for running and testing the client here: sign-in, ping
// and general information (protocol.md §4).
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

final class SessionCommands {
	private SessionCommands() {
	}

	private static final SecureRandom random = new SecureRandom();

	/** The shared words of the challenge login, as the client's LoginManager has them for each login type. */
	private static String clientToServerWord(String loginType) {
		if ("ET".equals(loginType)) {
			return "CLIENT_TO_SERVER_SECRET";
		} else if ("test".equals(loginType)) {
			return "TEST_CLIENT_TO_SERVER_SECRET";
		}
		return "unknown";
	}

	private static String serverToClientWord(String loginType) {
		if ("ET".equals(loginType)) {
			return "SERVER_TO_CLIENT_SECRET";
		} else if ("test".equals(loginType)) {
			return "TEST_SERVER_TO_CLIENT_SECRET";
		}
		return "unknown";
	}

	static String md5(String text) {
		try {
			StringBuilder result = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				result.append(String.format("%02x", b & 0xff));
			}
			return result.toString();
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static String randomHex() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder result = new StringBuilder();
		for (byte b : bytes) {
			result.append(String.format("%02x", b & 0xff));
		}
		return result.toString();
	}

	/** Adds the account status: a subscription answer, "require payment" unless a test set another state. */
	static Xml accountStatus(StandIn server, Xml xml) {
		String state = server.getAccountState();
		return xml.add("ACCOUNT_STATUS", "STATE", state, "NEXT_PAYMENT", "0", "ODDSMAKER", "good".equals(state) ? "1" : "0");
	}

	private static void signIn(Session session) {
		session.signedIn = true;
		session.server.signIns.incrementAndGet();
		session.sendOn("login", accountStatus(session.server, new Xml())
				.add("RESTART", "KEY", randomHex(), "SEQUENCE", "1").add("STATUS").toString());
	}

	/** Plain login (streaming): any non-empty user name signs in. */
	static void login(Session session, Map<String, String> message) {
		session.openChannel("login", message);
		if (message.getOrDefault("username", "").isEmpty()) {
			session.sendOn("login", new Xml().add("ACCOUNT_STATUS", "STATE", "bad username").toString());
		} else {
			signIn(session);
		}
	}

	/** Challenge login, step 1: answers the client's challenge and gives the server's own. */
	static void specialLogin(Session session, Map<String, String> message) {
		session.loginType = message.get("special_login_type");
		session.serverChallenge = randomHex();
		String word = session.server.wrongChallengeResponse ? "wrong" : clientToServerWord(session.loginType);
		session.wrongResponseSent = session.server.wrongChallengeResponse;
		session.reply(message, new Xml().add("VERIFY", "CHALLENGE", session.serverChallenge,
				"RESPONSE", md5("toserver:" + message.get("client_challenge") + ":" + word)).toString());
	}

	/** Challenge login, step 2 (streaming): signs in if the client answered the server's challenge. */
	static void specialLoginVerify(Session session, Map<String, String> message) {
		session.verifyReceived = true;
		session.openChannel("login", message);
		String expected = md5("fromserver:" + session.serverChallenge + ":" + serverToClientWord(session.loginType));
		if (null != session.serverChallenge && expected.equalsIgnoreCase(message.get("response"))) {
			signIn(session);
		} else {
			session.sendOn("login", new Xml().add("ACCOUNT_STATUS", "STATE", "bad password")
					.add("STATUS", "DISCONNECT_FOR_GOOD", "1", "TI-ErrorMsg", "Sign-in refused.").toString());
		}
	}

	/** Acknowledges a RESTART key; it has no reply. */
	static void confirmLogin(Session session, Map<String, String> message) {
	}

	static void ping(Session session, Map<String, String> message) {
		session.reply(message, new Xml().toString());
	}

	/** Alert types with their directions, exchanges, how far history goes, OddsMaker days. */
	static void generalInfo(Session session, Map<String, String> message) {
		Xml xml = new Xml().open("ALERT_TYPES");
		for (String[] type : MarketData.ALERT_TYPES) {
			xml.add(type[0], "DIRECTION", type[2], "DESCRIPTION", type[1]);
		}
		xml.close("ALERT_TYPES").open("EXCHANGES");
		for (Map.Entry<String, String> exchange : session.server.market.exchanges().entrySet()) {
			xml.add("E", "CODE", exchange.getKey(), "DESCRIPTION", exchange.getValue());
		}
		xml.close("EXCHANGES")
				.add("HISTORY", "OLDEST_ALERT", Long.toString(StandIn.now() - AlertCommands.HISTORY_SECONDS))
				.add("OM_DAY_COUNT", "DAYS", "30");
		session.reply(message, xml.toString());
	}
}
