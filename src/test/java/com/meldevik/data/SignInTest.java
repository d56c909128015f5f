/*
 * Checks sign-in against the StandIn server: the account status that LoginManager reports, a ping
 * answer, status changes pushed by the server, and that the client refuses a server that answers
 * its challenge wrongly. The StandIn handle from StandInFixture lets the tests change the server's
 * state and read its sign-in and refusal counters. Each change is undone in a finally block, so
 * later tests find the server in its usual state.
 */
package com.meldevik.data;

import static com.meldevik.StandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.meldevik.StandInFixture;
import com.meldevik.gui.Environment;

import standin.StandIn;

/** Sign-in, account status and ping against the stand-in server, through the managers the program builds. */
class SignInTest {
	private static StandIn standIn;
	private static ConnectionMaster connectionMaster;

	@BeforeAll
	static void startStandIn() {
		standIn = StandInFixture.start();
		connectionMaster = Environment.getInstance().getConnectionMaster();
	}

	@Test
	void challengeLoginGetsTheAccountStatusAndPingsAnswer() {
		LoginManager loginManager = connectionMaster.getLoginManager();
		// RequirePayment is the status the tests expect by default; the finally block below sets
		// the server back to "require payment".
		assertTrue(waitFor(10, () -> LoginManager.AccountStatus.RequirePayment == loginManager.getAccountStatus()));

		AtomicReference<Long> ping = new AtomicReference<>();
		// The callback is removed in finally, so it does not keep collecting pings after this
		// test.
		PingManager.PingCallback callback = ping::set;
		connectionMaster.getPingManager().addPingCallback(callback);
		try {
			assertTrue(waitFor(8, () -> null != ping.get()));
		} finally {
			connectionMaster.getPingManager().removePingCallback(callback);
		}

		// The status is a subscription answer: a change on the server reaches the signed-in client.
		standIn.setAccountState("good");
		try {
			assertTrue(waitFor(5, () -> LoginManager.AccountStatus.Good == loginManager.getAccountStatus()));
		} finally {
			standIn.setAccountState("require payment");
		}
		assertTrue(waitFor(5, () -> LoginManager.AccountStatus.RequirePayment == loginManager.getAccountStatus()));
	}

	@Test
	void clientDropsAServerThatAnswersItsChallengeWrongly() {
		// The counters are read before the change, so refusals are compared against this test's
		// starting values while sign-ins must stay unchanged; once correct answers return, a new
		// sign-in must follow with no further reset from the test.
		int refused = standIn.getRefusedByClientCount();
		int signIns = standIn.getSignInCount();
		standIn.setWrongChallengeResponse(true);
		try {
			connectionMaster.getLoginManager().hardReset();
			assertTrue(waitFor(10, () -> standIn.getRefusedByClientCount() > refused));
			assertEquals(signIns, standIn.getSignInCount());
		} finally {
			standIn.setWrongChallengeResponse(false);
		}
		assertTrue(waitFor(15, () -> standIn.getSignInCount() > signIns));
	}
}
