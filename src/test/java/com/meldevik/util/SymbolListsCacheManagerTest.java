package com.meldevik.util;

import static com.meldevik.StandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.meldevik.StandInFixture;
import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ConnectionMaster;
import com.meldevik.data.ITopList;
import com.meldevik.data.RowData;
import com.meldevik.gui.Environment;

/** Symbol lists kept by the stand-in server, through SymbolListsCacheManager and ListManager, and chosen by configs. */
class SymbolListsCacheManagerTest {
	private static ConnectionMaster connectionMaster;

	@BeforeAll
	static void startStandIn() {
		StandInFixture.start();
		connectionMaster = Environment.getInstance().getConnectionMaster();
	}

	/** The cache is used on the Swing thread, where its replies arrive. */
	private static <T> T onEdt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		SwingUtilities.invokeLater(task);
		// The task runs on the event thread; get returns its result, rethrows a failure wrapped in
		// ExecutionException, or throws TimeoutException after five seconds.
		return task.get(5, TimeUnit.SECONDS);
	}

	/** A cache freshly loaded from the server. */
	private static SymbolListsCacheManager loaded() throws Exception {
		SymbolListsCacheManager cache = new SymbolListsCacheManager(connectionMaster.getListManager());
		onEdt(() -> {
			cache.refreshFromServer();
			return null;
		});
		// The load finishes later, so the cache is polled until it reports ready or five seconds
		// pass.
		assertTrue(waitFor(5, cache::getReady));
		return cache;
	}

	/** The list's symbols as the server has them once every change sent before is done. */
	private static Set<String> fromServer(int id) throws Exception {
		CompletableFuture<Set<String>> contents = new CompletableFuture<>();
		connectionMaster.getListManager().find(id).requestFromServer((list, symbols) -> contents.complete(symbols));
		return contents.get(5, TimeUnit.SECONDS);
	}

	private static SymbolListsCacheManager.SymbolListInfo find(SymbolListsCacheManager cache, int id) throws Exception {
		// Returns null when the cache has no list with the ID.
		return onEdt(() -> cache.getSymbolLists().stream().filter(list -> id == list.getId()).findFirst().orElse(null));
	}

	@Test
	void aListIsCreatedRenamedFilledReadBackChosenByConfigsAndDeleted() throws Exception {
		SymbolListsCacheManager cache = loaded();
		int id = onEdt(() -> {
			int created = cache.createList("New list");
			cache.renameList(created, "Chips");
			cache.setAllSymbols(created, Set.of("HALO", "NOVA", "ACME"));
			cache.addSymbol(created, "KITE");
			// The symbols end as HALO, NOVA and KITE: ACME is set, KITE is added, then ACME is
			// removed.
			cache.deleteSymbol(created, "ACME");
			return created;
		});
		assertTrue(id > 0);
		assertEquals(Set.of("HALO", "NOVA", "KITE"), fromServer(id));
		// A new cache loaded from the server, not the one edited above, shows that the rename and
		// the symbols were stored.
		SymbolListsCacheManager.SymbolListInfo stored = find(loaded(), id);
		assertEquals("Chips", stored.getName());
		assertEquals(Set.of("HALO", "NOVA", "KITE"), stored.getSymbols());

		// The catalogue names the list, and a top list that chooses it has only its symbols.
		ConfigWindowManager manager = new ConfigWindowManager();
		// SL_0_<id>=on chooses the new list; with no EntireUniverse value, the settings are
		// expected to read it as only these symbols.
		String config = "form=1&SL_0_" + id + "=on&show0=D_Symbol&show1=Price&show2=";
		manager.loadFromServer(connectionMaster, ConfigWindowManager.ConfigurationType.TOP_LIST, null, config);
		assertTrue(waitFor(5, manager::isLoaded));
		assertEquals("Chips", manager.findSymbolList("SL_0_" + id).getDescription());
		assertEquals(ConfigWindowManager.SymbolListDisposition.ONLY_THESE, manager.getCurrentSettings().getSymbolListDisposition());
		assertEquals(Set.of(manager.findSymbolList("SL_0_" + id)), manager.getCurrentSettings().getSymbolLists());
		CompletableFuture<List<RowData>> rows = new CompletableFuture<>();
		ITopList topList = connectionMaster.getTopListManager().getTopList(config);
		// The callbacks are set before start so they are in place when data arrives; later batches
		// leave the already completed future unchanged.
		topList.setCallbacks(new ITopList.Callbacks() {
			@Override
			public void onTopListData(List<RowData> newRows, Date oldest, Date newest, ITopList source) {
				rows.complete(newRows);
			}

			@Override
			public void onTopListStatus(ITopList source) {
			}
		});
		topList.start();
		try {
			assertEquals(Set.of("HALO", "NOVA", "KITE"), rows.get(5, TimeUnit.SECONDS).stream()
					.map(row -> row.getAsString("symbol")).collect(Collectors.toSet()));
		} finally {
			// Stopped in finally so the top list does not keep running when the assertion fails.
			topList.stop();
		}

		onEdt(() -> {
			cache.deleteList(id);
			return null;
		});
		// A fresh load no longer lists the deleted ID.
		assertNull(find(loaded(), id));
	}

	@Test
	void aListLongerThanOneRequestKeepsEverySymbol() throws Exception {
		SymbolListsCacheManager cache = loaded();
		// 4000 symbols join to 24000 characters, more than one request carries.
		Set<String> symbols = IntStream.range(0, 4000).mapToObj(i -> String.format("S%04d", i)).collect(Collectors.toSet());
		int id = onEdt(() -> {
			int created = cache.createList("Long list");
			cache.setAllSymbols(created, symbols);
			return created;
		});
		Set<String> stored = fromServer(id);
		// Equal size plus containsAll shows that the stored set holds exactly the 4000 symbols,
		// S0000 to S3999.
		assertEquals(symbols.size(), stored.size());
		assertTrue(stored.containsAll(symbols));
		onEdt(() -> {
			cache.deleteList(id);
			return null;
		});
	}
}
