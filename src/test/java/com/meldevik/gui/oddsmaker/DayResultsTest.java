package com.meldevik.gui.oddsmaker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.meldevik.StandInFixture;

/** The calendar's days: trades grouped by their day in New York time, of entry or of exit. */
class DayResultsTest {

	@BeforeAll
	static void startStandIn() {
		// Environment, which holds the time zone, is built once per JVM pointing at the stand-in.
		StandInFixture.start();
	}

	/**
	 * Always a long trade, so profit is exit price minus entry price.
	 */
	private static OddsMakerTradeRecord trade(String entry, String exit, double entryPrice, double exitPrice) {
		OddsMakerTradeRecord trade = new OddsMakerTradeRecord();
		trade.setIsLong(true);
		trade.setEntryTime(Date.from(Instant.parse(entry)));
		trade.setExitTime(Date.from(Instant.parse(exit)));
		trade.setEntryPrice(entryPrice);
		trade.setExitPrice(exitPrice);
		return trade;
	}

	@Test
	void tradesAreGroupedByTheirNewYorkDayOfEntryOrExit() {
		// The second trade is entered at 20:30 New York time on March 4 (already March 5 in UTC)
		// and exits on March 5.
		List<OddsMakerTradeRecord> trades = List.of(
				trade("2024-03-04T15:00:00Z", "2024-03-04T20:00:00Z", 10, 11),
				trade("2024-03-05T01:30:00Z", "2024-03-05T15:00:00Z", 20, 19));

		// By entry both trades fall on March 4 in New York: +1 and -1 make 0 in all. LosingProfit
		// holds the loss as a positive 1.
		HashMap<String, DayResult> byEntry = OddsMakerResultsDialog.getDayResults(trades, false);
		assertEquals(Set.of("2024-03-04"), byEntry.keySet());
		DayResult day = byEntry.get("2024-03-04");
		assertEquals(2, day.NumTrades);
		assertEquals(1, day.Winners);
		assertEquals(0, day.Profit(), 1e-9);
		assertEquals(1, day.WinningProfit, 1e-9);
		assertEquals(1, day.LosingProfit, 1e-9);

		// By exit the second trade moves to March 5, taking its -1 with it.
		HashMap<String, DayResult> byExit = OddsMakerResultsDialog.getDayResults(trades, true);
		assertEquals(Set.of("2024-03-04", "2024-03-05"), byExit.keySet());
		assertEquals(-1, byExit.get("2024-03-05").Profit(), 1e-9);
	}
}
