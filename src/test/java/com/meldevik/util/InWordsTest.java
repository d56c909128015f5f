package com.meldevik.util;

import static com.meldevik.StandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.meldevik.StandInFixture;
import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.gui.Environment;

/** The summary "in words" of a strategy's filters, with the rules ConfigDemoManager downloads from the stand-in server. */
class InWordsTest {
	private static ConnectionMaster connectionMaster;

	@BeforeAll
	static void startStandIn() {
		StandInFixture.start();
		connectionMaster = Environment.getInstance().getConnectionMaster();
	}

	@Test
	void filtersArePutInTheWordsOfTheDownloadedRules() {
		ConfigDemoManager demo = new ConfigDemoManager(connectionMaster);
		assertTrue(waitFor(5, () -> null != demo.getConfigDemoXml()));
		// InWords reads the rules through this static field, so it is set before describeInWords
		// runs, and it stays set for any later test in the same JVM.
		InWords.cDemoManager = demo;
		ConfigWindowManager manager = new ConfigWindowManager();
		manager.loadFromServer(connectionMaster, ConfigWindowManager.ConfigurationType.ALERTS, null,
				"form=1&Sh_NHP=on&MinPrice=5&MaxFCD=-2&MinRV=1.5&MaxRV=3&MinTV=1000.5");
		assertTrue(waitFor(5, manager::isLoaded));

		Map<ConfigWindowManager.Filter, ArrayList<String>> words = InWords.describeInWords(manager.getCurrentSettings(), manager);
		assertEquals(List.of("The price is at least $5."), words.get(manager.findFilter("Price")));
		assertEquals(List.of("The stock is down at least 2% from the close."), words.get(manager.findFilter("FCD")));
		assertEquals(List.of("The volume is between 1.5 and 3 times the usual."), words.get(manager.findFilter("RV")));
		// MinTV=1000.5 gives two sentences: the bound with a thousands separator, then a warning
		// that this filter ignores fractions.
		assertEquals(List.of("Today's volume is at least 1,000.5 shares.", "Warning: Fractions do not apply to this filter."),
				words.get(manager.findFilter("TV")));
	}
}
