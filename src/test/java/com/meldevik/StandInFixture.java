package com.meldevik;

import com.meldevik.data.LoginManager;
import com.meldevik.external.TIMain;
import com.meldevik.gui.Environment;
import com.meldevik.gui.WelcomePanel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.MarketData;
import standin.StandIn;
import standin.StrategyConfig;

/**
 * Starts the stand-in server (stubs/standin) once per test JVM and points the client at it, as a
 * host would: the server address properties before {@link Environment} is first built, the welcome
 * page, and the sign-in through {@link TIMain#setObfuscatedUserName(String)}.
 */
public final class StandInFixture {
	private static StandIn standIn;

	private StandInFixture() {
	}

	/** Starts the stand-in on free localhost ports and signs in as "testuser"; later calls return the same one. */
	public static synchronized StandIn start() {
		// Because the method is synchronized, the check and the start happen once per JVM even
		// when test classes run in parallel.
		if (null == standIn) {
			try (ServerSocket reserved = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				standIn = new StandIn(0, reserved.getLocalPort());
			} catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
			try {
				standIn.start();
			} catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
			// These properties must be set before the Environment.getInstance() call below first
			// builds the Environment.
			System.setProperty("meldevik.server.host", InetAddress.getLoopbackAddress().getHostAddress());
			System.setProperty("meldevik.server.port", Integer.toString(standIn.getTcpPort()));
			System.setProperty("meldevik.http.url", standIn.getHttpTransportUrl());
			WelcomePanel.setInitialUrl(standIn.getWelcomeUrl());
			// The name is set before the wait below, so the login has something to sign in with.
			TIMain.setObfuscatedUserName("testuser");
			LoginManager loginManager = Environment.getInstance().getConnectionMaster().getLoginManager();
			// The result of waitFor is not checked, so start() returns after 10 seconds even if
			// the account is still Waiting.
			waitFor(10, () -> LoginManager.AccountStatus.Waiting != loginManager.getAccountStatus());
		}
		return standIn;
	}

	/** Polls the condition every 50 ms; whether it became true within the time. */
	public static boolean waitFor(double seconds, BooleanSupplier condition) {
		// nanoTime is unaffected by changes to the wall clock.
		long end = System.nanoTime() + (long) (seconds * 1e9);
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				return false;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {
				// The interrupt flag is set again for the caller, and the wait counts as failed.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}

	/** The ids of the stand-in's alerts for the strategy with after &lt; time &lt;= upTo (seconds), at most 1000 of them. */
	public static Set<String> alertIds(String config, long after, long upTo) {
		Set<String> ids = new HashSet<>();
		for (MarketData.Alert alert : standIn.getMarketData().alerts(new StrategyConfig(config), after, upTo, Long.MAX_VALUE, 1000)) {
			// The ids are kept as decimal strings.
			ids.add(Long.toString(alert.id));
		}
		return ids;
	}
}
