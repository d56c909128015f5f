/*
 * Exercises the program's streaming alert, history and top list managers against the StandIn
 * server, each reached from the ConnectionMaster that Environment holds once StandInFixture has
 * started. The helper classes AlertWindow and TopList start a feed from a config string and keep
 * what its callbacks deliver. The tests poll those collections with waitFor before they check
 * columns, window names and row contents. History is driven page by page: start is called again
 * each time the disposition leaves Working without being Done. Every feed the tests start is
 * stopped in a finally block.
 */
package com.meldevik.data;

import static com.meldevik.StandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.meldevik.StandInFixture;
import com.meldevik.gui.Environment;

/** Live alerts, history and top lists from the stand-in server, through the managers the program builds. */
class MarketFeedsTest {
	/**
	 * Shared by the helper classes and the tests, and set once in startStandIn before any test
	 * runs.
	 */
	private static ConnectionMaster connectionMaster;

	@BeforeAll
	static void startStandIn() {
		StandInFixture.start();
		connectionMaster = Environment.getInstance().getConnectionMaster();
	}

	/**
	 * Reduces columns to their internal codes, in order, so they compare against plain string
	 * lists.
	 */
	private static List<String> codes(List<ColumnInfo> columns) {
		return columns.stream().map(ColumnInfo::getInternalCode).collect(Collectors.toList());
	}

	/** An alert window started with a config, keeping every row it receives. */
	private static final class AlertWindow implements IStreamingAlerts.Callbacks {
		final IStreamingAlerts alerts;
		final List<RowData> rows = new ArrayList<>();

		/**
		 * setCallbacks comes before start, so the feed already has its receiver when it begins.
		 */
		AlertWindow(String config) {
			alerts = connectionMaster.getStreamingAlertsManager().getAlerts(config);
			alerts.setCallbacks(this);
			alerts.start();
		}

		@Override
		public void streamingAlertsConfig(IStreamingAlerts source) {
		}

		/**
		 * Synchronized with rows(), because the feed's callbacks and the polling test both use the
		 * same list.
		 */
		@Override
		public synchronized void streamingAlertsData(List<RowData> newRows, IStreamingAlerts source) {
			rows.addAll(newRows);
		}

		/**
		 * Returns a copy taken under the lock, so the test can loop over it while more rows keep
		 * arriving.
		 */
		synchronized List<RowData> rows() {
			return new ArrayList<>(rows);
		}
	}

	@Test
	void alertWindowsGetTheColumnsAndRowsOfTheirConfigs() {
		// Two windows with opposite configs run at once; the show0, show1 and so on entries give
		// the column order checked below, and WN gives the window name, with + read as a space.
		AlertWindow up = new AlertWindow("form=1&Sh_RUN=on&Sh_NHP=on&MinPrice=20&show0=D_Symbol&show1=D_Type&show2=Price&WN=Going+up");
		AlertWindow down = new AlertWindow("form=1&Sh_DRP=on&Sh_NLP=on&MaxPrice=20&show0=D_Symbol&show1=Price&WN=Going+down");
		try {
			assertTrue(waitFor(10, () -> !up.rows().isEmpty() && !down.rows().isEmpty()));
			assertEquals(List.of("D_Symbol", "D_Type", "Price"), codes(up.alerts.getColumns()));
			assertEquals(List.of("D_Symbol", "Price"), codes(down.alerts.getColumns()));
			assertEquals("Going up", up.alerts.getWindowName());
			// Each up row must have a TYPE from its Sh_ flags and a c_Price of at least the
			// config's MinPrice of 20; shown columns come back with a c_ prefix, so c_D_Symbol
			// must equal the row's own SYMBOL.
			for (RowData row : up.rows()) {
				assertTrue(Set.of("RUN", "NHP").contains(row.getAsString("TYPE")), row.toString());
				assertTrue(row.getAsDouble("c_Price") >= 20, row.toString());
				assertEquals(row.getAsString("SYMBOL"), row.getAsString("c_D_Symbol"));
			}
			for (RowData row : down.rows()) {
				assertTrue(Set.of("DRP", "NLP").contains(row.getAsString("TYPE")), row.toString());
				assertTrue(row.getAsDouble("c_Price") <= 20, row.toString());
			}
		} finally {
			// Stopped in finally, so a failed assertion does not leave both feeds running into
			// later tests.
			up.alerts.stop();
			down.alerts.stop();
		}
	}

	@Test
	void historyPagesBackThroughItsTimeFrameAndFinishes() {
		// now is in seconds; the request starts 600 s before now and ends 1800 s before it, so the
		// start is later than the end and the history walks backward through a 20-minute span.
		long now = System.currentTimeMillis() / 1000;
		HistoryManager.HistoryRequest request = new HistoryManager.HistoryRequest();
		request.setConfig("form=1&Sh_RUN=on&Sh_DRP=on&show0=D_Symbol&show1=D_Type&show2=D_Time");
		request.setStartTime(new Date((now - 600) * 1000));
		request.setEndTime(new Date((now - 1800) * 1000));
		// At most 10 rows per page, which the page-size check below relies on; the test also
		// expects more than one page.
		request.setMaxCount(10);
		IHistory history = connectionMaster.getHistoryManager().getHistory(request);
		List<List<RowData>> pages = new ArrayList<>();
		history.setCallbacks(new IHistory.Callbacks() {
			@Override
			public synchronized void onHistoryData(List<RowData> rows, IHistory source) {
				// Pages are kept in arrival order, and the ordering checks below depend on that
				// order.
				pages.add(rows);
			}

			@Override
			public void onHistoryStatus(IHistory source) {
			}
		});
		history.start();
		// Each pass waits for the current page to finish: Done ends the walk, anything else must
		// allow another start, and a limit of 50 pages makes a history that never finishes fail
		// instead of looping.
		for (int page = 1; ; page++) {
			assertTrue(waitFor(10, () -> IHistory.HistoryDisposition.Working != history.getHistoryDisposition()));
			if (IHistory.HistoryDisposition.Done == history.getHistoryDisposition()) {
				break;
			}
			assertTrue(page < 50 && history.canStart());
			history.start();
		}
		assertEquals(List.of("D_Symbol", "D_Type", "D_Time"), codes(history.getColumns()));
		assertTrue(pages.size() > 1);
		// Across all pages, times may repeat but never rise and IDs must strictly fall, starting
		// from the request's start time; e.g. a row at now-700 with ID 42 must be followed by one
		// at or before now-700 with an ID below 42.
		long lastTime = now - 600;
		long lastId = Long.MAX_VALUE;
		for (List<RowData> page : pages) {
			assertTrue(page.size() <= 10);
			for (RowData row : page) {
				long time = Long.parseLong(row.getAsString("TIME"));
				long id = Long.parseLong(row.getAsString("ID"));
				assertTrue(time <= lastTime && time >= now - 1800 && id < lastId, row.toString());
				assertTrue(Set.of("RUN", "DRP").contains(row.getAsString("TYPE")));
				lastTime = time;
				lastId = id;
			}
		}
	}

	/** A top list started with a config, keeping its latest rows. */
	private static final class TopList implements ITopList.Callbacks {
		final ITopList list;
		/**
		 * Volatile because the callback writes it while waitFor reads it in the test; each
		 * callback replaces the whole list rather than adding to it.
		 */
		volatile List<RowData> rows;

		TopList(String config) {
			list = connectionMaster.getTopListManager().getTopList(config);
			list.setCallbacks(this);
			list.start();
		}

		@Override
		public void onTopListData(List<RowData> newRows, Date oldest, Date newest, ITopList source) {
			rows = newRows;
		}

		@Override
		public void onTopListStatus(ITopList source) {
		}
	}

	@Test
	void topListsArriveOrderedBySortFieldLiveAndAsTheyWere() {
		// sort=MaxRV with count=5: five rows, ordered from the highest c_RV down, each with a
		// c_Price of at least the MinPrice of 5.
		String config = "form=1&show0=Price&show1=RV&MinPrice=5&sort=MaxRV&count=5&WN=Movers";
		// One day back, in seconds; past asks for the same list with hist=1 at that exact_time,
		// and its rows must differ from the live ones.
		long then = System.currentTimeMillis() / 1000 - 86400;
		TopList live = new TopList(config);
		TopList past = new TopList(config + "&hist=1&exact_time=" + then);
		try {
			assertTrue(waitFor(10, () -> null != live.rows && null != past.rows));
			// D_Symbol comes first even though the config only shows Price and RV.
			assertEquals(List.of("D_Symbol", "Price", "RV"), codes(live.list.getTopListInfo().getColumns()));
			assertEquals("Movers", live.list.getTopListInfo().getWindowName());
			for (List<RowData> rows : List.of(live.rows, past.rows)) {
				assertEquals(5, rows.size());
				for (int i = 0; i < rows.size(); i++) {
					assertTrue(rows.get(i).getAsDouble("c_Price") >= 5);
					assertEquals(rows.get(i).getAsString("symbol"), rows.get(i).getAsString("c_D_Symbol"));
					// Ties are allowed: each row's c_RV may equal the one before it but not exceed
					// it.
					assertTrue(i == 0 || rows.get(i - 1).getAsDouble("c_RV") >= rows.get(i).getAsDouble("c_RV"));
				}
			}
			assertNotEquals(live.rows.toString(), past.rows.toString());
		} finally {
			live.list.stop();
			past.list.stop();
		}
	}
}
