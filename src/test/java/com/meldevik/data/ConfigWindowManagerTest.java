/*
 * Checks that ConfigWindowManager reads the alert and top list catalogues, the current settings
 * and the strategy trees from the server that StandInFixture starts. startStandIn runs once before
 * any test and keeps the ConnectionMaster. Each test then builds a fresh manager through load,
 * which waits until the manager reports it is loaded. The helpers turn the results into sets of
 * codes, or into lists of folder child names, so they can be compared with fixed expected values.
 */
package com.meldevik.data;

import static com.meldevik.StandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.meldevik.StandInFixture;
import com.meldevik.data.ConfigWindowManager.Alert;
import com.meldevik.data.ConfigWindowManager.AlertStrategy;
import com.meldevik.data.ConfigWindowManager.ConfigurationType;
import com.meldevik.data.ConfigWindowManager.Exchange;
import com.meldevik.data.ConfigWindowManager.IDisplayColumn;
import com.meldevik.data.ConfigWindowManager.StrategyElement;
import com.meldevik.data.ConfigWindowManager.TopListStrategy;
import com.meldevik.gui.Environment;

/** The config dialog's catalogue and strategy trees from the stand-in server, as ConfigWindowManager reads them. */
class ConfigWindowManagerTest {
	/**
	 * Shared by every test; set only in startStandIn.
	 */
	private static ConnectionMaster connectionMaster;

	@BeforeAll
	static void startStandIn() {
		// start() sets the server address properties before anything calls
		// Environment.getInstance(), so it has to run before the next line.
		StandInFixture.start();
		connectionMaster = Environment.getInstance().getConnectionMaster();
	}

	/**
	 * The manager is polled for up to 5 seconds; if it is not loaded by then, assertTrue fails the
	 * test rather than returning a half-loaded manager.
	 */
	static ConfigWindowManager load(ConfigurationType type, String settings) {
		ConfigWindowManager manager = new ConfigWindowManager();
		manager.loadFromServer(connectionMaster, type, null, settings);
		assertTrue(waitFor(5, manager::isLoaded));
		return manager;
	}

	/**
	 * Collects into a set, so these comparisons ignore order and duplicates; two alerts with code
	 * NHP would give one entry.
	 */
	private static <T> Set<String> codes(Collection<T> items, Function<T, String> code) {
		return items.stream().map(code).collect(Collectors.toSet());
	}

	private static Set<String> alerts(AlertStrategy strategy) {
		return codes(strategy.getAlerts(), Alert::getInternalCode);
	}

	/**
	 * Keeps the children's order, unlike codes, so the tree assertions also check the order of the
	 * folders.
	 */
	private static List<String> names(StrategyElement folder) {
		List<String> result = new ArrayList<>();
		for (StrategyElement child : folder.getChildren()) {
			result.add(child.getName());
		}
		return result;
	}

	@Test
	void alertCatalogueStrategiesAndCurrentSettingsLoad() {
		// Sh_NHP and Sh_RUN select alerts, MinPrice=5 and MaxFCD=-1 set filters, X_NYSE and XN
		// pick exchanges and WN names the window; show2 is empty and only two columns are
		// expected.
		ConfigWindowManager manager = load(ConfigurationType.ALERTS, "form=1&Sh_NHP=on&Sh_RUN=on&MinPrice=5&MaxFCD=-1"
				+ "&X_NYSE=on&XN=on&WN=My+alerts&show0=D_Symbol&show1=Price&show2=&col_ver=1");
		assertEquals(Set.of("NHP", "NLP", "RUN", "DRP"), codes(manager.getAlertsInOrder(), Alert::getInternalCode));
		assertEquals(Set.of("Price", "FCD", "RD", "TV", "Vol5D", "RV", "RP"), codes(manager.getFiltersInOrder(), IDisplayColumn::getInternalCode));
		// containsAll, because the display-only fields may include more than these four.
		assertTrue(codes(manager.getDisplayOnlyFieldsInOrder(), IDisplayColumn::getInternalCode).containsAll(Set.of("D_Symbol", "D_Type", "D_Time", "D_Desc")));
		assertEquals(Set.of("X_NYSE", "XN", "X_AMEX", "X_ARCA"), codes(manager.getExchangesInOrder(), Exchange::getInternalCode));

		AlertStrategy current = (AlertStrategy) manager.getCurrentSettings();
		// The icon is not in the settings string, so this value comes from the server's reply.
		assertEquals(":)", current.getIcon());
		assertEquals("My alerts", current.getWindowName());
		assertEquals(Set.of("NHP", "RUN"), alerts(current));
		assertEquals("5", current.getMinFilters().get(manager.findFilter("Price")));
		assertEquals("-1", current.getMaxFilters().get(manager.findFilter("FCD")));
		assertEquals(Set.of("X_NYSE", "XN"), codes(current.getExchanges(), Exchange::getInternalCode));
		assertEquals(List.of("D_Symbol", "Price"),
				current.getColumns().stream().map(IDisplayColumn::getInternalCode).collect(Collectors.toList()));

		// Flip follows the catalogue's partners: new high to new low, and the change from the close negated.
		AlertStrategy flipped = manager.flip(current);
		assertEquals(Set.of("NLP", "DRP"), alerts(flipped));
		// MaxFCD=-1 becomes a minimum of 1: the limit is negated and moves from the maximum to the
		// minimum.
		assertEquals("1", flipped.getMinFilters().get(manager.findFilter("FCD")));

		StrategyElement root = manager.getStrategyTree();
		// Current Settings comes first, so the preset folders start at index 1.
		assertEquals(List.of("Current Settings", "Highs and Lows", "Momentum"), names(root));
		StrategyElement preset = root.getChildren().get(1).getChildren().get(0);
		assertFalse(preset.isFolder());
		assertEquals(Set.of("NHP"), alerts(preset.getAlertStrategy()));
		assertEquals("5", preset.getAlertStrategy().getMinFilters().get(manager.findFilter("Price")));
		assertTrue(preset.getPrepairedStrategy().getOriginalConfigString().contains("Sh_NHP=on"));
	}

	@Test
	void topListStrategiesAndCurrentSettingsLoad() {
		ConfigWindowManager manager = load(ConfigurationType.TOP_LIST,
				"form=1&sort=MinRV&count=7&MinPrice=1&WN=Quiet&show0=D_Symbol&show1=RV&show2=&col_ver=1");
		TopListStrategy current = (TopListStrategy) manager.getCurrentSettings();
		// sort=MinRV gives sort code RV with getBiggestOnTop false.
		assertEquals("RV", current.getSortBy().getInternalCode());
		assertFalse(current.getBiggestOnTop());
		assertEquals(7, current.getMaxRecords());
		assertEquals("1", current.getMinFilters().get(manager.findFilter("Price")));

		StrategyElement root = manager.getStrategyTree();
		assertEquals(List.of("Current Settings", "Gainers and Losers", "Volume"), names(root));
		TopListStrategy gainers = root.getChildren().get(1).getChildren().get(0).getTopListStrategy();
		assertEquals("FCD", gainers.getSortBy().getInternalCode());
		assertTrue(gainers.getBiggestOnTop());
		// 10 comes from the preset, not from count=7 in the current settings.
		assertEquals(10, gainers.getMaxRecords());
	}
}
