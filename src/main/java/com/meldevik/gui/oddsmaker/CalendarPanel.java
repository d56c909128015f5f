/*
 * Draws a calendar of per-day trading results on a seven-column grid. initialize() clears the
 * panel and adds the weekday header. setTrades() groups the trades into day results and walks each
 * calendar date, starting from the date OddsMakerUtils.getSundayOfWeek gives for the first traded
 * day and ending at the last one. It appends one cell per date, coloured by profit on weekdays and
 * blank on weekends, and records the best and worst days and the longest winning and losing runs
 * for the getters. Day labels report pointer events back to the panel, which forwards them to the
 * registered CalendarListeners.
 */
package com.meldevik.gui.oddsmaker;

import com.meldevik.gui.Environment;
import com.meldevik.util.GradientInfo;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

public class CalendarPanel extends JPanel implements MouseListener {
	
	public enum CalendarType {
		Large,
		Small
	}
	
	/**
	 * Read for each cell inside setTrades, so set it before that call. Small puts one coloured
	 * label with a tooltip in each cell; Large puts a panel with the day number above a
	 * description of the day's results.
	 */
	private CalendarType calendarType = CalendarType.Small;
    public void setCalendarType(CalendarType calendarType) {
    	this.calendarType = calendarType;
    }
    public CalendarType getCalendarType() {
    	return this.calendarType;
    }
    
	
    private GridLayout gridLayout;
	private final int DAYS_IN_A_WEEK = 7;
	/**
	 * Seven header labels, one per grid column. Dates line up under them only if the walk in
	 * setTrades starts on a Sunday.
	 */
	private final String[] DAYS_OF_THE_WEEK = {"S","M","T","W","Th","F","S"};
	
	private final HashMap<String, DayResult> dayResults = null;
	
	/**
	 * Longest runs of consecutive weekdays with results, counted in setTrades. A weekday without
	 * results neither extends nor breaks a run.
	 */
	private int mostConsecutiveWinningDays = 0;
	private int mostConsecutiveLosingDays = 0;
	
	public int getMostConsecutiveWinningDays() { return this.mostConsecutiveWinningDays; }
	public int getMostConsecutiveLosingDays() { return this.mostConsecutiveLosingDays; }
	
	/**
	 * Days with the largest and smallest profit from the last setTrades call that had results.
	 * Their profits set the two ends of the colour scale.
	 */
	private DayResult mostProfitableDay = null;
	private DayResult leastProfitableDay = null;

	public DayResult getMostProfitableDay() { return this.mostProfitableDay; }
	public DayResult getLeastProfitableDay() { return this.leastProfitableDay; }
	
	/**
	 * Listeners are called in the order they were added. Duplicates are not filtered, so a
	 * listener added twice is called twice.
	 */
	private final List<CalendarListener> calendarListeners = new ArrayList<CalendarListener>();
	
	/**
	 * When true, getTopTradesFromDay places each trade on the day of its exit time instead of its
	 * entry time. The flag is also passed to getDayResults.
	 */
	private boolean useExitDate = false;
	public boolean getUseExitDate() { return useExitDate; }
	public void setUseExitDate(boolean value) { useExitDate = value; }
	
    public void addListener(CalendarListener toAdd) {
    	calendarListeners.add(toAdd);
    }
	
	public CalendarPanel() {
		initComponents();
	}
    
	/**
	 * Replaces the constructor's GroupLayout with a grid of 0 rows and 7 columns, so rows are
	 * added as cells arrive. The -1 gaps make neighbouring white borders overlap into single
	 * lines. setTrades only appends cells, so call this first to clear an earlier calendar and put
	 * the header back.
	 */
	public void initialize() {
		this.removeAll();
		gridLayout = new GridLayout(0,DAYS_IN_A_WEEK,-1,-1);
		this.setLayout(gridLayout);
		
		for(String dayOfWeek : DAYS_OF_THE_WEEK) {
			JLabel labelDayOfWeek = new JLabel(dayOfWeek, SwingConstants.CENTER);
			labelDayOfWeek.setBorder(new LineBorder(Color.WHITE));
			this.add(labelDayOfWeek);
		}
	}
	
	/**
	 * Adds nothing when there are no day results. Otherwise each date from the start day up to,
	 * but not including, the day after the last result adds exactly one cell. Example: results on
	 * a Wednesday and on the following Monday give nine cells, Sunday through that Monday.
	 */
	public void setTrades(List<OddsMakerTradeRecord> tradeRecords) {
		
		HashMap<String, DayResult> dayResults = OddsMakerResultsDialog.getDayResults(tradeRecords, useExitDate);
		
		if(dayResults.size() > 0) {
			boolean firstDay = true;
			// Seeded with the epoch so it has a value before the first comparison. On the first
			// cell the firstDay flag short-circuits the month test.
			Calendar previousDay = Calendar.getInstance();
			previousDay.setTime(new Date(0));
			
			Date firstDayWithTrades = getFirstDayWithTrades(dayResults);
			Date dayAfterLastTrade = getDayAfterLastTrade(dayResults);
			Date day = OddsMakerUtils.getSundayOfWeek(firstDayWithTrades);
			
			// Found once, before the walk, so every cell is coloured against the same minimum and
			// maximum.
			mostProfitableDay = getMaxDayProfit(dayResults);
			leastProfitableDay = getMinDayProfit(dayResults);
			
			int currentConsecutiveWinningDays = 0;
			int currentConsecutiveLosingDays = 0;
			this.mostConsecutiveWinningDays = 0;
			this.mostConsecutiveLosingDays = 0;
			
			// The cursor and the end bound both come from Environment's preferred-time-zone
			// calendar, so day and weekday boundaries follow that zone.
			Calendar currentDay = Environment.getInstance().getCalendarInPreferredTimeZone();
			currentDay.setTime(day);
			Calendar lastTradeDay = Environment.getInstance().getCalendarInPreferredTimeZone();
			lastTradeDay.setTime(dayAfterLastTrade);
			
			while(currentDay.before(lastTradeDay)) {
				
				int dayOfWeek = currentDay.get(Calendar.DAY_OF_WEEK);
				// Saturdays and Sundays get blank cells and are never looked up, so any weekend
				// results are neither shown nor counted in the runs.
				if(dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY) {
					
					// This key must match the keys built by getDayResults. A weekday with no
					// matching key stays white with a "No trades" tooltip.
					String yyyymmdd = Environment.getInstance().getFormattedDateTime(currentDay.getTime(), "yyyy-MM-dd");
					DayOfWeekLabel dowLabel = new DayOfWeekLabel();
					dowLabel.setDay(currentDay.getTime());

						// Shows month/day in bold until the first day with results has been drawn,
						// and whenever the month differs from the calendar day just before it,
						// weekend included. Other weekdays show only the day number. Example:
						// Monday the 1st after a Sunday in the previous month shows as 7/1.
						if(firstDay || previousDay.get(Calendar.MONTH) != currentDay.get(Calendar.MONTH)) {
							dowLabel.setFont(dowLabel.getFont().deriveFont(Font.BOLD));
							dowLabel.setText(Environment.getInstance().getFormattedDateTime(currentDay.getTime(), "M/d"));
						} else {
							dowLabel.setText(Environment.getInstance().getFormattedDateTime(currentDay.getTime(), "d"));
						}
					
					if(OddsMakerUtils.sameDay(day, firstDayWithTrades)) {
						dowLabel.setFont(dowLabel.getFont().deriveFont(Font.BOLD));
					}

					String dayDescription = "<html>No trades</html>";
					
					Color backgroundColor = Color.WHITE;
					
					if(dayResults.containsKey(yyyymmdd)) {
						DayResult dailyResult = dayResults.get(yyyymmdd);
						
						// Build the tooltip description
						dayDescription = getToolTipText(dailyResult.Day, dailyResult.NumTrades, dailyResult.Winners, dailyResult.Profit(), dailyResult.AvgGainDollars());
						
						// Color the tile based on profitability
						backgroundColor = getDayBackColor(dailyResult.Profit(), leastProfitableDay.Profit(), mostProfitableDay.Profit());
						
						// A profit of exactly zero counts as a losing day. Example: profits of +5,
						// +3, -2 and +1 on successive weekdays give a best winning run of 2 and a
						// best losing run of 1.
						if(dailyResult.Profit() > 0) {
							currentConsecutiveLosingDays = 0;
							currentConsecutiveWinningDays++;
						} else {
							currentConsecutiveWinningDays = 0;
							currentConsecutiveLosingDays++;
						}
						// These maxima are reset before the walk, so each call reports only the
						// streaks in its own trades.
						if(currentConsecutiveWinningDays > this.mostConsecutiveWinningDays)
							this.mostConsecutiveWinningDays = currentConsecutiveWinningDays;
						if(currentConsecutiveLosingDays > this.mostConsecutiveLosingDays)
							this.mostConsecutiveLosingDays = currentConsecutiveLosingDays;
						
						// Cleared only by a day with results, so every weekday before the first
						// traded day keeps the month/day label.
						firstDay = false;
					}
					
					// The panel listens to every day label and passes its events on to the
					// CalendarListeners through the MouseListener methods below.
					dowLabel.addMouseListener(this);
					
					if(calendarType == CalendarType.Small) {
						dowLabel.setToolTipText(dayDescription);
						dowLabel.setAlignmentX(JLabel.RIGHT_ALIGNMENT);
						dowLabel.setBackground(backgroundColor);
						// This call is what colours the cell: CustomJLabel fills that colour
						// itself whenever it is set.
						dowLabel.setCustomBackgroundColor(backgroundColor);
						dowLabel.setBorder(new LineBorder(Color.WHITE));
						this.add(dowLabel);
					} else {
						// A second DayOfWeekLabel carries the HTML summary and the same date, so
						// listeners can read the day from either label.
						DayOfWeekLabel labelDayDescription = new DayOfWeekLabel();
						labelDayDescription.setDay(currentDay.getTime());
						labelDayDescription.setText(dayDescription);
						labelDayDescription.addMouseListener(this);
						
						JPanel dayPanel = new JPanel();
						
						GridBagLayout gridBag = new GridBagLayout();
						
						// Row 0 holds the day number, stretched across the width, given 10 extra
						// pixels of height and anchored at the top right.
						GridBagConstraints gridBagConstraintsDay = new GridBagConstraints();
						gridBagConstraintsDay.fill = GridBagConstraints.HORIZONTAL;
						gridBagConstraintsDay.gridx = 0;
						gridBagConstraintsDay.gridy = 0;
						gridBagConstraintsDay.ipady = 10;
						gridBagConstraintsDay.weightx = 1;
						gridBagConstraintsDay.anchor = GridBagConstraints.FIRST_LINE_END;
						
						// Row 1 holds the description; weighty 1 gives it the cell's spare height.
						GridBagConstraints gridBagConstraintsContent = new GridBagConstraints();
						gridBagConstraintsContent.fill = GridBagConstraints.HORIZONTAL;
						gridBagConstraintsContent.anchor = GridBagConstraints.FIRST_LINE_END;
						gridBagConstraintsContent.gridx = 0;
						gridBagConstraintsContent.gridy = 1;
						gridBagConstraintsContent.weighty = 1;
						
						dayPanel.setLayout(gridBag);
						
						labelDayDescription.setAlignmentX(JLabel.LEFT_ALIGNMENT);
						// Only the day-number label gets the profit colour here. The description
						// has no custom colour, so JLabel paints it and renders its HTML.
						dowLabel.setCustomBackgroundColor(backgroundColor);
						dayPanel.add(dowLabel);
						gridBag.setConstraints(dowLabel, gridBagConstraintsDay);
						gridBag.setConstraints(labelDayDescription, gridBagConstraintsContent);
						dayPanel.add(labelDayDescription);
						
						dayPanel.setBorder(new LineBorder(Color.WHITE));

						this.add(dayPanel);
						
						// The description's tooltip lists up to ten of this day's trades in
						// ProfitSorter order, then up to ten in reverse order. Each line gives
						// rank, symbol, profit and entry time; hh:mm is a 12-hour clock with no
						// AM/PM marker.
						List<OddsMakerTradeRecord> mostProfitableTrades = getTopTradesFromDay(tradeRecords, currentDay.getTime(), 10, true);
						
						String mostProfitableToolTipText = "<html>Most profitable trades:<br/>";
						// Groups thousands and keeps two decimals, so 1234.5 shows as 1,234.50.
						DecimalFormat decimalFormatN2 = new DecimalFormat("#,###.00");
						SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm");
						if(mostProfitableTrades.size() > 0) {
							int i=0;
							for(OddsMakerTradeRecord tradeRecord : mostProfitableTrades) {
								i++;
								mostProfitableToolTipText += i + ". " + tradeRecord.getSymbol() + " " + decimalFormatN2.format(tradeRecord.profitDollars()) + " from " + timeFormat.format(tradeRecord.getEntryTime()) + "<br/>";
							}
						} else {
							mostProfitableToolTipText += "None";
						}
						mostProfitableToolTipText += "<br/>";
						
						List<OddsMakerTradeRecord> leastProfitableTrades = getTopTradesFromDay(tradeRecords, currentDay.getTime(), 10, false);
						mostProfitableToolTipText += "Least profitable trades:<br/>";
						if(leastProfitableTrades.size() > 0) {
							int i=0;
							for(OddsMakerTradeRecord tradeRecord : leastProfitableTrades) {
								i++;
								mostProfitableToolTipText += i + ". " + tradeRecord.getSymbol() + " " + decimalFormatN2.format(tradeRecord.profitDollars()) + " from " + timeFormat.format(tradeRecord.getEntryTime()) + "<br/>";
							}
						} else {
							mostProfitableToolTipText += "None";
						}
						mostProfitableToolTipText += "</html>";
						labelDayDescription.setToolTipText(mostProfitableToolTipText);
					}
				} else {
					// Weekend filler that keeps the seven-column rhythm. It has no mouse listener,
					// so it raises no calendar events.
					JLabel blank = new JLabel(String.valueOf(""));
					blank.setBorder(new LineBorder(Color.WHITE));
					this.add(blank);
				}
				// A clone is needed because currentDay is advanced in place next. Sharing one
				// object would make the month comparison always equal.
				previousDay = (Calendar) currentDay.clone();
				currentDay.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
	}
	
	/**
	 * Collects the trades whose entry time, or exit time when useExitDate is set, falls on the
	 * same day as fromDay. It sorts them with ProfitSorter, reversed when most is false, and
	 * returns at most toRetrieve of them, or an empty list if none match. Example: 15 matching
	 * trades with toRetrieve 10 return the first 10 after sorting.
	 */
	private List<OddsMakerTradeRecord> getTopTradesFromDay(List<OddsMakerTradeRecord> tradeRecords, Date fromDay, int toRetrieve, boolean most) {
		
		Calendar day = Calendar.getInstance();
		day.setTime(fromDay);
		
		List<OddsMakerTradeRecord> tradesFromDay = new ArrayList<OddsMakerTradeRecord>();
		
		for(OddsMakerTradeRecord tradeRecord : tradeRecords) {
			Date tradeDay = tradeRecord.getEntryTime();
			if(useExitDate)
				tradeDay = tradeRecord.getExitTime();
			if(OddsMakerUtils.sameDay(fromDay, tradeDay)) {
				tradesFromDay.add(tradeRecord);
			}
		}
		
		if(most) {
			Collections.sort(tradesFromDay, new ProfitSorter());
		} else {
			Collections.sort(tradesFromDay, Collections.reverseOrder(new ProfitSorter()));
		}
		
		List<OddsMakerTradeRecord> toReturn = new ArrayList<OddsMakerTradeRecord>();
		
		int i=0;
		for(OddsMakerTradeRecord tradeRecord : tradesFromDay) {
			// The pre-increment makes i count the current trade, so with a limit of 10 the 11th
			// trade breaks before it is added.
			if(++i>toRetrieve) {
				break;
			}
			toReturn.add(tradeRecord);
		}
		
		return toReturn;
		
		
	}
	

	public void mousePressed(MouseEvent e) { }
	public void mouseReleased(MouseEvent e) { }
	public void mouseEntered(MouseEvent e) {
		// Only DayOfWeekLabel sources carry a day, so events from any other component are ignored.
		if(e.getComponent() instanceof DayOfWeekLabel) {
			DayOfWeekLabel dowLabel = (DayOfWeekLabel) e.getComponent();
			for (CalendarListener listener : calendarListeners) {
				listener.CalendarDayMouseEnter(dowLabel);
			}
		}
	}
	public void mouseExited(MouseEvent e) {
		if(e.getComponent() instanceof DayOfWeekLabel) {
			DayOfWeekLabel dowLabel = (DayOfWeekLabel) e.getComponent();
			for (CalendarListener listener : calendarListeners) {
				listener.CalendarDayMouseLeave(dowLabel);
			}
		}
	}
	public void mouseClicked(MouseEvent e) {
		// Fires for every click event with a count of two or more, so a triple click notifies the
		// listeners a second time.
		if(e.getClickCount()>=2) {
			if(e.getComponent() instanceof DayOfWeekLabel) {
				DayOfWeekLabel dowLabel = (DayOfWeekLabel) e.getComponent();
				for (CalendarListener listener : calendarListeners) {
					listener.CalendarDayMouseDoubleClicked(dowLabel);
				}
			}
		}
	}
	
	/**
	 * Builds a GradientInfo with green at the largest day profit, red at the smallest and white at
	 * zero, then asks it for the colour of dailyProfit. An EmptyException gives white.
	 */
	private Color getDayBackColor(double dailyProfit, double minProfit, double maxProfit) {
		GradientInfo gradientInfo = new GradientInfo();
		gradientInfo.Add(maxProfit, Color.GREEN);
		gradientInfo.Add(minProfit, Color.RED);
		gradientInfo.Add(0d, Color.WHITE);
		try {
			Color color = gradientInfo.GetColor(dailyProfit);
			return color;
		} catch (GradientInfo.EmptyException e) {
			return Color.WHITE;
		}
	}
	
	private String getToolTipText(Date day, Integer trades, Integer winners, Double profit, Double avgGain) {
		
		// Win rate is winners divided by trades, times 100, in floating point. Example: 3 winners
		// of 4 trades shows "75.0% (3 of 4)". The #.0 and #.00 patterns drop a leading zero, so
		// 0.5 shows as .50.
		Double winrate = Double.parseDouble(winners.toString()) / trades * 100;
		
		DecimalFormat decimalFormatN1 = new DecimalFormat("#.0");
		DecimalFormat decimalFormatN2 = new DecimalFormat("#.00");
		
		String text = "<html>" +
		"Win Rate: " + decimalFormatN1.format(winrate) + "% (" + winners + " of " + trades + ")" + "<br/>" +
		"Profit: " + decimalFormatN2.format(profit) + "<br/>" +
		"Avg Gain: " + decimalFormatN2.format(avgGain) + "" +
		"</html>";
		
		return text;
	}
	
	/**
	 * Finds the latest Day among the results, starting from the epoch so any later date replaces
	 * it, and returns the day after it. The walk in setTrades stops before this date, so the last
	 * result's day is still drawn.
	 */
	private Date getDayAfterLastTrade(HashMap<String, DayResult> dayResults) {
		
		Calendar lastDate = Environment.getInstance().getCalendarInPreferredTimeZone();
		lastDate.setTime(new Date(0));
		
		for (Map.Entry<String, DayResult> day : dayResults.entrySet())
		{
			DayResult dayResult = day.getValue();
			
			Calendar currentDay = Calendar.getInstance();
			currentDay.setTime(dayResult.Day);
			
			if(lastDate.before(currentDay)) {
				lastDate.setTime(dayResult.Day);
			}
		}
		
		lastDate.add(Calendar.DAY_OF_MONTH, 1);

		return lastDate.getTime();
		
	}
	
	/**
	 * Returns the earliest Day among the results; foundDate lets the first entry seed the minimum.
	 * On an empty map it returns the current time, which setTrades avoids by checking the size
	 * first.
	 */
	private Date getFirstDayWithTrades(HashMap<String, DayResult> dayResults) {
		
		Calendar firstDate = Calendar.getInstance();
		boolean foundDate = false;
		for (Map.Entry<String, DayResult> day : dayResults.entrySet())
		{
			DayResult dayResult = day.getValue();
			Calendar cal = Calendar.getInstance();
			cal.setTime(dayResult.Day);
			if(!foundDate || cal.before(firstDate)) {
				foundDate = true;
				firstDate.setTime(cal.getTime());
			}
		}
		
		return firstDate.getTime();
	}
	
	/**
	 * Any profit above -Double.MAX_VALUE replaces the seed. Returns null on an empty map. Among
	 * equal profits it keeps the first one met in HashMap order, which is unspecified.
	 */
	private DayResult getMaxDayProfit(HashMap<String, DayResult> dayResults) {
		Double maxProfit = -Double.MAX_VALUE;
		DayResult result = null;
		for (Map.Entry<String, DayResult> day : dayResults.entrySet())
		{
			String ymd = day.getKey();
			DayResult dayResult = day.getValue();
			if(dayResult.Profit() > maxProfit) {
				maxProfit = dayResult.Profit();
				result = dayResult;
			}
		}
		return result;
	}
	
	/**
	 * Mirror of getMaxDayProfit: any profit below Double.MAX_VALUE replaces the seed, and an empty
	 * map gives null.
	 */
	private DayResult getMinDayProfit(HashMap<String, DayResult> dayResults) {
		Double minProfit = Double.MAX_VALUE;
		DayResult result = null;
		for (Map.Entry<String, DayResult> day : dayResults.entrySet())
		{
			String ymd = day.getKey();
			DayResult dayResult = day.getValue();
			if(dayResult.Profit() < minProfit) {
				minProfit = dayResult.Profit();
				result = dayResult;
			}
		}
		return result;
	}
	
	/**
	 * Counts Sundays from d1 up to, but not including, d2 by stepping one day at a time. Returns 0
	 * when d1 is not before d2.
	 */
	private int numberOfSundaysBetween(Date d1, Date d2) {
		int sundays = 0;
		Calendar c1 = Calendar.getInstance();
		c1.setTime(d1);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(d2);
		while(c1.before(c2)) {
		    if(c1.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
		        sundays++;
		    }
		    c1.add(Calendar.DAY_OF_MONTH,1);
		}
		return sundays;
	}
	
	/**
	* This method is called from within the constructor to
	* initialize the form.
	*/
	private void initComponents() {          
	  // Placeholder layout with a preferred size of 400 by 300. initialize() replaces it with the
	  // grid.
	  GroupLayout layout = new GroupLayout(this);
	  this.setLayout(layout);
	  layout.setHorizontalGroup(
	      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
	          .addGap(0, 400, Short.MAX_VALUE)
	  );
	  layout.setVerticalGroup(
	      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
	          .addGap(0, 300, Short.MAX_VALUE)
	  );
	}

}
