/*
 * Starts backtests through the shared manager and checks each trade in their CSV against the exit
 * rules of its request, and checks that a stopped run never gets a CSV. A Run registers itself as
 * the callbacks before it starts, then collects progress text and the CSV. finished() needs both
 * the CSV and the Done disposition, so the tests poll it with waitFor. trades parses the CSV into
 * trade records, each mapped to its raw row, and checkTrades compares every trade with target,
 * stop and timeout functions that the test passes in.
 */
package com.meldevik.data;

import static com.meldevik.StandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.DoubleUnaryOperator;
import java.util.function.LongUnaryOperator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.meldevik.StandInFixture;
import com.meldevik.gui.Environment;
import com.meldevik.gui.oddsmaker.OddsMakerResultsConstants;
import com.meldevik.gui.oddsmaker.OddsMakerTradeRecord;
import com.meldevik.util.XmlHelper;

/** Backtests run by OddsMakerManager against the stand-in: their trades follow the request's exit rules; a cancelled one stops. */
class BacktestRunTest {
	/**
	 * Entry hours and weekdays are judged in exchange-local time, so the zone's rules cover
	 * daylight saving.
	 */
	private static final ZoneId NEW_YORK = ZoneId.of("America/New_York");
	/**
	 * Looked up once, after the fixture has started, and shared by both tests and every Run.
	 */
	private static OddsMakerManager manager;

	@BeforeAll
	static void startStandIn() {
		StandInFixture.start();
		// Comes from the connection master only after StandInFixture.start() has run in the line
		// above.
		manager = Environment.getInstance().getConnectionMaster().getOddsMakerManager();
	}

	/** A started run, keeping what its callbacks receive. */
	private static final class Run implements OddsMakerManager.Callbacks {
		final OddsMakerManager.OddsMaker oddsMaker;
		/**
		 * A thread-safe list and volatile fields let the test thread's polling see what the
		 * callbacks store, whatever thread delivers them.
		 */
		final List<String> progress = new CopyOnWriteArrayList<>();
		volatile String csv;
		/** The count of messages for unknown runs when this run's first progress came. */
		volatile int strayAtFirstProgress;

		Run(OddsMakerManager.OddsMakerRequest request) {
			oddsMaker = manager.getOddsMaker(request);
			// Callbacks are set before start so the run's first messages already reach this
			// object.
			oddsMaker.setCallbacks(this);
			oddsMaker.start();
		}

		@Override
		public void oddsMakerProgress(String text, OddsMakerManager.OddsMaker source) {
		}

		@Override
		public void oddsMakerProgressXml(Element message, OddsMakerManager.OddsMaker source) {
			// Sampled only once, on the first progress message, so aCancelledRunSendsNothingMore
			// can tell whether stray messages came after this run's data began.
			if (progress.isEmpty()) {
				strayAtFirstProgress = manager._deletedOddsMakerDataCount;
			}
			progress.add(XmlHelper.getText(message, ""));
		}

		@Override
		public void oddsMakerStatus(OddsMakerManager.OddsMaker source) {
		}

		@Override
		public void oddsMakerCSV(String text, OddsMakerManager.OddsMaker source) {
			// Keeps the latest CSV; a non-null value is one of the two conditions of finished().
			csv = text;
		}

		@Override
		public void oddsMakerCsvUrl(String url, OddsMakerManager.OddsMaker source) {
		}

		boolean finished() {
			// A CSV alone is not enough; the disposition must also have reached Done.
			return null != csv && OddsMakerManager.OddsMakerDisposition.Done == oddsMaker.getOddsMakerDisposition();
		}
	}

	/** A request with the settings OddsMakerConfig always gives, entries from 10:00 to 15:00. */
	private static OddsMakerManager.OddsMakerRequest request(boolean up) {
		OddsMakerManager.OddsMakerRequest request = new OddsMakerManager.OddsMakerRequest();
		request.setEntryCondition("form=1&Sh_NHP=on&Sh_NLP=on&show0=D_Symbol&show1=Price&WN=Highs+and+lows");
		request.setSuccessDirectionUp(up);
		request.setRequestCsvFile(true);
		request.setXmlMode(true);
		// The test length comes from the server's general info.
		request.setDaysOfTest(Environment.getInstance().getConnectionMaster().getGeneralInfoManager().getOddsMakerDays());
		// With these offsets checkTrades expects every entry between 10:00 and 15:00 New York
		// time.
		request.setEntryTimeStart(30);
		request.setEntryTimeEnd(-60);
		request.setSuccessMinMove(0.01);
		return request;
	}

	/** The trades of the CSV, each with its cells by header. */
	private static Map<OddsMakerTradeRecord, Map<String, String>> trades(String csv, boolean up) {
		String[] lines = csv.split("\n");
		// A limit of -1 keeps trailing empty cells, so "a,b," gives three cells; without it a row
		// ending in empty cells would be shorter than the headers and cells[column] would throw.
		String[] headers = lines[0].split(",", -1);
		Map<OddsMakerTradeRecord, Map<String, String>> result = new HashMap<>();
		// Row 0 holds the headers; split without a limit drops trailing empty strings, so a final
		// newline adds no row.
		for (int i = 1; i < lines.length; i++) {
			String[] cells = lines[i].split(",", -1);
			Map<String, String> row = new HashMap<>();
			for (int column = 0; column < headers.length; column++) {
				row.put(headers[column], cells[column]);
			}
			OddsMakerTradeRecord trade = new OddsMakerTradeRecord();
			trade.setIsLong(up);
			trade.setExitReason(row.get(OddsMakerResultsConstants.fieldExitReason));
			trade.setEntryPrice(Double.parseDouble(row.get(OddsMakerResultsConstants.fieldEntryPrice)));
			trade.setExitPrice(Double.parseDouble(row.get(OddsMakerResultsConstants.fieldExitPrice)));
			trade.setTargetPrice(Double.parseDouble(row.get(OddsMakerResultsConstants.fieldProfitTargetPrice)));
			trade.setStopPrice(Double.parseDouble(row.get(OddsMakerResultsConstants.fieldStopLossPrice)));
			trade.setEntryTime(time(row, OddsMakerResultsConstants.fieldEntryTimeTimeT));
			// Each exit reason has its own time column: a reason R is read from the column "R Time
			// (time_t)".
			trade.setExitTime(time(row, trade.getExitReason() + " Time (time_t)"));
			result.put(trade, row);
		}
		return result;
	}

	private static Date time(Map<String, String> row, String column) {
		// The CSV holds seconds and Date takes milliseconds; for example, 1000 becomes 1,000,000.
		return new Date(Long.parseLong(row.get(column)) * 1000);
	}

	/** Time_t of a time of day (hour, minute) in New York on the day of a time_t. */
	private static long at(long time, int hour, int minute) {
		// Seconds are zeroed and toEpochSecond drops any nanoseconds; an entry at 11:42:17 gives
		// 10:00:00 of the same New York day for at(entry, 10, 0).
		return Instant.ofEpochSecond(time).atZone(NEW_YORK).withHour(hour).withMinute(minute).withSecond(0).toEpochSecond();
	}

	/**
	 * Checks each trade: entered 10:00 to 15:00 New York time on a weekday, with the target, stop and
	 * timeout the request gives for its entry, exited by one of the reasons at the right price; the
	 * reasons seen.
	 */
	private static Set<String> checkTrades(Run run, boolean up, Set<String> reasons, DoubleUnaryOperator target,
			DoubleUnaryOperator stop, LongUnaryOperator timeout) {
		// Fewer than two progress messages means the run skipped its reporting; the message list
		// is shown on failure.
		assertTrue(run.progress.size() >= 2, run.progress.toString());
		Map<OddsMakerTradeRecord, Map<String, String>> trades = trades(run.csv, up);
		// An empty trade list would let every check below pass without testing anything.
		assertFalse(trades.isEmpty());
		Set<String> seen = new HashSet<>();
		for (Map.Entry<OddsMakerTradeRecord, Map<String, String>> entry : trades.entrySet()) {
			OddsMakerTradeRecord trade = entry.getKey();
			String text = entry.getValue().toString();
			long entered = trade.getEntryTime().getTime() / 1000;
			// Both ends are inclusive, so entries at exactly 10:00 or 15:00 pass.
			assertTrue(entered >= at(entered, 10, 0) && entered <= at(entered, 15, 0), text);
			DayOfWeek day = Instant.ofEpochSecond(entered).atZone(NEW_YORK).getDayOfWeek();
			assertTrue(DayOfWeek.SATURDAY != day && DayOfWeek.SUNDAY != day, text);
			// A tolerance just over half a cent allows for cent rounding: entry 20.37 with a 1%
			// target gives 20.5737 against a shown 20.57, off by 0.0037.
			assertEquals(target.applyAsDouble(trade.getEntryPrice()), trade.getTargetPrice(), 0.0051, text);
			assertEquals(stop.applyAsDouble(trade.getEntryPrice()), trade.getStopPrice(), 0.0051, text);
			Date timedOut = time(entry.getValue(), OddsMakerResultsConstants.fieldTimedOutTimeTimeT);
			// The timeout must match to the second, unlike the prices.
			assertEquals(timeout.applyAsLong(entered), timedOut.getTime() / 1000, text);
			// The exit must come strictly after the entry and no later than the timeout.
			assertTrue(trade.getExitTime().after(trade.getEntryTime()) && !trade.getExitTime().after(timedOut), text);
			String reason = trade.getExitReason();
			assertTrue(reasons.contains(reason), text);
			seen.add(reason);
			// The sign makes one comparison serve both sides: short, target 9.50, exit 9.40 gives
			// -1 * (9.40 - 9.50) = 0.10 >= 0, so it counts as reached.
			double favour = up ? 1 : -1;
			if (OddsMakerResultsConstants.exitReasonTargeted.equals(reason)) {
				assertTrue(favour * (trade.getExitPrice() - trade.getTargetPrice()) >= 0 && trade.profitPercent() > 0, text);
			} else if (OddsMakerResultsConstants.exitReasonStopped.equals(reason)) {
				assertTrue(favour * (trade.getExitPrice() - trade.getStopPrice()) <= 0 && trade.profitPercent() < 0, text);
			} else if (OddsMakerResultsConstants.exitReasonTimedOut.equals(reason)) {
				assertEquals(timedOut, trade.getExitTime(), text);
				// Between stop and target; the prices are shown to the cent, so it may equal either there.
				assertTrue(favour * (trade.getExitPrice() - trade.getStopPrice()) >= 0
						&& favour * (trade.getExitPrice() - trade.getTargetPrice()) <= 0, text);
			} else {
				// Any other reason, such as the trailing-stop alert exit allowed for the short
				// run, must come strictly before the timeout.
				assertTrue(trade.getExitTime().before(timedOut), text);
			}
		}
		return seen;
	}

	@Test
	void longAndShortRunsExitByTheirRules() {
		// Long: target and stop 1% away, out 60 minutes after entry.
		OddsMakerManager.OddsMakerRequest longRequest = request(true);
		// Percent mode makes 1.0 mean 1% of the entry price, as the lambdas price * 1.01 and price
		// * 0.99 below expect.
		longRequest.setSuccessTypePercent(true);
		longRequest.setProfitTarget(1.0);
		longRequest.setStopLoss(1.0);
		longRequest.setTimeoutType(OddsMakerManager.TimeoutType.MinutesAfterEntry);
		longRequest.setTimeoutMinutes(60);
		// Short: target and stop $0.50 away, out 30 minutes before the close, or by a 1% trailing stop.
		OddsMakerManager.OddsMakerRequest shortRequest = request(false);
		shortRequest.setProfitTarget(0.5);
		shortRequest.setStopLoss(0.5);
		shortRequest.setTimeoutType(OddsMakerManager.TimeoutType.Close);
		shortRequest.setBeforeCloseMinutes(30);
		shortRequest.setExitConditionType(OddsMakerManager.ExitConditionType.TrailingPercent);
		shortRequest.setExitConditionTrailingStop(1.0);
		Run longRun = new Run(longRequest);
		Run shortRun = new Run(shortRequest);
		// Both runs go at once and must both finish within the wait.
		assertTrue(waitFor(20, () -> longRun.finished() && shortRun.finished()));

		Set<String> longReasons = checkTrades(longRun, true, Set.of(OddsMakerResultsConstants.exitReasonTargeted,
				OddsMakerResultsConstants.exitReasonStopped, OddsMakerResultsConstants.exitReasonTimedOut),
				price -> price * 1.01, price -> price * 0.99, entered -> entered + 3600);
		// The long run must show all three reasons; a sample that never hit a stop, a target or a
		// timeout fails here.
		assertEquals(3, longReasons.size(), longReasons.toString());
		// The short run's reasons are not required to all appear. A close-based timeout 30 minutes
		// early is checked as 15:30 of the entry day.
		checkTrades(shortRun, false, Set.of(OddsMakerResultsConstants.exitReasonTargeted,
				OddsMakerResultsConstants.exitReasonStopped, OddsMakerResultsConstants.exitReasonTimedOut,
				OddsMakerResultsConstants.exitReasonAlertExit),
				price -> price - 0.5, price -> price + 0.5, entered -> at(entered, 15, 30));
	}

	@Test
	void aCancelledRunSendsNothingMore() {
		Run cancelled = new Run(request(true));
		// Stopping only after the first progress message makes sure the server has begun sending
		// for this run.
		assertTrue(waitFor(5, () -> !cancelled.progress.isEmpty()));
		cancelled.oddsMaker.stop();
		// Whatever the stand-in sent before it took the cancel comes before the next run's data.
		Run next = new Run(request(true));
		assertTrue(waitFor(20, next::finished));
		// The stray count must not have grown since the next run's first progress; anything meant
		// for the cancelled run had to arrive earlier.
		assertEquals(next.strayAtFirstProgress, manager._deletedOddsMakerDataCount);
		// The cancelled run never received a CSV.
		assertNull(cancelled.csv);
	}
}
