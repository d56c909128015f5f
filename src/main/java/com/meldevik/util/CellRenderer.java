/*
 * Renders each cell of one table column, described by a single ColumnInfo, either as formatted
 * text or as a drawn cone or bar. getTableCellRendererComponent copies the cell's value, position,
 * bounds, wire name and display mode into fields, and paintComponent later reads those fields, so
 * the two must run in that order for the same cell. Numeric cells tagged "RBCone" or "%R" are
 * drawn as a cone image or a centered percentage bar with cylinder shading, unless the column
 * prefers text. Other modes set label text, and numbers, prices and times are shortened step by
 * step with tooWide until they fit the cell width. Several modes re-read their text from the model
 * row by wire name instead of using the value Swing passed in.
 */
package com.meldevik.util;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.RowData;
import com.meldevik.gui.Environment;
import com.meldevik.serverconnection.ServerFormats;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

/**
 * Renders row data table cells as formatted text or as cone and cylinder graphics.
 *
 */
public class CellRenderer extends JLabel implements TableCellRenderer {
	private static final Logger logger = Logger.getLogger(CellRenderer.class.getName());
	/**
	 * Display modes chosen by getNumberFormat. N0 to N7 give the number of decimal places, clamped
	 * from a numeric format string; the rest come from format or graphics keywords.
	 */
	public static enum Mode {N0, N1, N2, N3, N4, N5, N6, N7, Price, String, DateTime, TextAlignRight, 
		TextAlignCenter, LongShort, StrategyName, OnOff, BuySell, Prof, Profit, Exchange, TimeOfDay, RelativeTime, Thermograph}
	private Mode format;
	
	/**
	 * Per-cell state copied in getTableCellRendererComponent and read in paintComponent. The
	 * single renderer instance is reused, so each call overwrites the previous cell's values.
	 */
	private Object value;
	private Font font;
	private Rectangle rect;
	/**
	 * Fixed column description given at construction; supplies the wire name, format string,
	 * graphics tag and internal code.
	 */
	private final ColumnInfo cInfo;
	private JTable table;
	private RowDataTable rowDataTable;
	private int row;
	private int column;
	/**
	 * Key used to look up this column's entry in a RowData map.
	 */
	private String wirename;
	/**
	 * Graphics tag; "RBCone" and "%R" switch paintComponent to drawing instead of text. It stays
	 * null until a cell with a non-empty value has been prepared.
	 */
	private String graphics;
	
	private boolean isSelected;
	private boolean hasFocus;
	private Color color;
	
	/**
	 * Pixel size of the cone image, refreshed each time the image is read during painting.
	 */
	int buffConeWidth;
	int buffConeHeight;
	int imageDetailWidth;
	int imageDetailHeight;
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		
		// Reset to opaque on every call because the cone and bar branches of paintComponent turn
		// opacity off.
		setOpaque(true);
		Font tableFont = table.getFont();
        setFont(tableFont);
        font = tableFont;
        this.table = table;
        // The cast requires the owning table to be a RowDataTable; any other JTable throws
        // ClassCastException here.
        rowDataTable = (RowDataTable) table;
        this.color = table.getForeground();
        wirename = cInfo.getWireName();
        this.value = value;
        this.row = row;
        this.column = column;
        this.isSelected = isSelected;
        
        if(isSelected){
       	 	setBackground(table.getSelectionBackground());
            setForeground(table.getSelectionForeground());
        }else{
        	setBackground(table.getBackground());
            setForeground(table.getForeground());
        }
        this.hasFocus = hasFocus;
        // Pads text by one pixel top and bottom and two pixels at each side.
        setBorder(BorderFactory.createEmptyBorder(1,2,1,2));
        // Recomputed on every call even though cInfo never changes, so the mode always matches the
        // column.
        format = getNumberFormat(cInfo);
        // Cell bounds without intercell spacing; its width is the limit that every tooWide check
        // measures against.
        rect = table.getCellRect(row, column, false);
        // Returns before graphics is stored. The "" test compares identity, so only an interned
        // empty string stops here, not an equal copy.
        if (null == value || "" == value) return this;
        graphics = cInfo.getGraphics();
		return this;
	}

	/**
	 * Classpath resource paths resolved through the class loader; the cone image is read from disk
	 * on every paint of a cone cell.
	 */
	String pathToImageResource = "resources/RBlueCone.png";
	String pathToDetailImageResource = "resources/detail.png";
	public CellRenderer(ColumnInfo cInf){
		cInfo = cInf;
	}
	
	@Override
	protected void paintComponent(Graphics g){
		// A null value shows empty text, then falls through to the label's own painting at the
		// end.
		if(null == value){
			this.setText("");
		}else if ((null != graphics && graphics.equals("RBCone")) && (null != ServerFormats.tryParseDouble(value.toString()))) {
			TableColumn tableColumn = rowDataTable.getColumnModel().getColumn(column);
			RowDataTableColumn rowDataTableColumn = (RowDataTableColumn) tableColumn;
			
			// Column-level switch that shows the number as plain right-aligned text instead of a
			// graphic.
			if ( rowDataTableColumn.getPreferText() ) {
				this.setOpaque(true);
				Double cellAsDouble = Double.parseDouble(value.toString());
				this.setHorizontalAlignment(SwingConstants.RIGHT);
				setText(cellAsDouble.toString());
			} else {
				try {
					setText("");
					BufferedImage buffCone = ImageIO.read(getClass().getClassLoader().getResource(pathToImageResource));
					buffConeWidth = buffCone.getWidth();
					buffConeHeight = buffCone.getHeight();
							
					Double cellAsDouble = Double.parseDouble(value.toString());
					setToolTipText(cellAsDouble.toString());
					setOpaque(false);
					Graphics2D g2 = (Graphics2D)g.create();
					// Cloned so the stored rect is left unchanged; drawing starts at 0,0 because
					// the Graphics is already translated to this component.
					Rectangle destination = (Rectangle)rect.clone();
					int width = (int)destination.getWidth();
					int height = (int)destination.getHeight();
					// A fixed light blue background fills the whole cell before the cone is drawn
					// on top.
					Color background = new Color(208, 208, 255);
					g2.setColor(background);
					g2.fillRect(0, 0, width, height);
					// Above 100, the cone is cropped to 100/value of its width and stretched
					// across the full cell. For example, a value of 200 on an 80-pixel image keeps
					// 40 pixels.
					if(cellAsDouble > 100){
						int correction = (int)((cellAsDouble-destination.getWidth())*100/destination.getWidth());
						BufferedImage bImage = buffCone.getSubimage(0, 0, (int)(buffConeWidth/cellAsDouble*100), buffConeHeight);
						Image image = bImage.getScaledInstance(width, height, Image.SCALE_SMOOTH);
						g2.drawImage(image, 0, 0, width, height, null);					
					} else if(cellAsDouble > 0){
						// From just above 0 up to 100, the cone is scaled to that percentage of
						// the cell width, e.g. 50 in a 120-pixel cell gives 60 pixels. Zero and
						// negative values leave only the background.
						int cWidth = (int)(destination.getWidth() * cellAsDouble / 100);
						// getScaledInstance rejects a zero width or height, so a cone that rounds
						// down to nothing is skipped.
						if(cWidth != 0 && height != 0){
							Image image = buffCone.getScaledInstance(cWidth, height, Image.SCALE_SMOOTH);
							g2.drawImage(image, 0, 0, null);
						}
					}
				} catch (NumberFormatException ex) {
					logger.debug("Invalid value from server.  Expecting a double.", ex);
				} catch (IOException ex) {
					logger.warn("Unable to find the cone resource." , ex);
				}
			}
		}else if(null != graphics && graphics.equals("%R") && null != ServerFormats.tryParseDouble(value.toString())){
			TableColumn tableColumn = rowDataTable.getColumnModel().getColumn(column);
			RowDataTableColumn rowDataTableColumn = (RowDataTableColumn) tableColumn;
			
			if ( rowDataTableColumn.getPreferText() ) {
				this.setOpaque(true);
				Double cellAsDouble = ServerFormats.tryParseDouble(value.toString());
				this.setHorizontalAlignment(SwingConstants.RIGHT);
				if (null != cellAsDouble) {
					setText(cellAsDouble.toString());
				} else {
					setText("");
				}
			}else{
				try{
					setText("");
					setOpaque(false);
					// With the label non-opaque and no background, the label's own painting does
					// not cover the bar drawn below.
					setBackground(null);
					Double cellAsDouble = Double.parseDouble(value.toString());
					setToolTipText(cellAsDouble.toString());
					int midPointCellBounds = (int) (rect.getWidth()/2);
					Rectangle r = (Rectangle) rect.clone();
					g.setColor(Color.white);
					g.fillRect(0,0,getWidth(), getHeight());
					// Out-of-range values fill the whole cell: red below 0, green above 100.
					if(cellAsDouble < 0){
						g.setColor(Color.RED);
						g.fillRect(0,0,getWidth(), getHeight());
					}
					else if(cellAsDouble > 100){
						Color green = new Color(83, 191, 43);
						g.setColor(green);
						g.fillRect(0,0,getWidth(), getHeight());
					}
					else if(cellAsDouble < 50){
						Color red = new Color(255, 0, 0, getAlpha(cellAsDouble));
						g.setColor(red);
						r.width = (int) (r.getWidth() * cellAsDouble/100);
						Rectangle rFill = (Rectangle) rect.clone();
						rFill.width = (int) ((rect.getWidth()/2) - r.getWidth());
						g.fillRect(midPointCellBounds - (int)rFill.getWidth(),0, (int) rFill.getWidth(), (int) rFill.getHeight());
					}else if(cellAsDouble == 50){
						g.setColor(Color.WHITE);
						g.fillRect(0,0,getWidth(), getHeight());
					}else{
						Color green = new Color(83, 191, 43, getAlpha(cellAsDouble));
						g.setColor(green);
						r.width = (int) (r.getWidth() * cellAsDouble/100);
						r.width -= (int) (rect.getWidth()/2);
						g.fillRect(midPointCellBounds,0, (int) r.getWidth(), (int) r.getHeight());
					}
					// The label paints first and the cylinder gradient is laid over the bar
					// afterwards, giving the shaded look.
					super.paintComponent(g);
					makeCylinder(g);
				}catch (NumberFormatException ex) {
					logger.info("Unable to draw cylinder.  Expected a double from the server", ex);
				}
			}
		}else if (format == Mode.Thermograph)  {
			// thermograph cells get no text here
		} else if (format == Mode.RelativeTime) {
			// The row's text is parsed with the client pattern "hh:mm:ss a MM/dd/yyyy"; text that
			// does not match shows as empty.
			String smarterFormattedValue = getStringValue(row);
			String relativeTime; 
			try {
				DateFormat df = new SimpleDateFormat("hh:mm:ss a MM/dd/yyyy");
				Date dT = df.parse(smarterFormattedValue);
				relativeTime = getRelativeTime(dT);
			} catch (ParseException e) {
				relativeTime = "";
			}
			setText(relativeTime);
		} else if (format == Mode.TimeOfDay) {
			String smarterFormattedValue;
			try{
				smarterFormattedValue = getStringValue(row);
				// Parsed in the JVM default time zone but formatted in the Environment time zone,
				// showing only the date as M/d/yyyy without leading zeros.
				DateFormat df = new SimpleDateFormat("hh:mm:ss a MM/dd/yyyy");
				Date dT = df.parse(smarterFormattedValue);
				df = new SimpleDateFormat("M/d/yyyy");
				df.setTimeZone(Environment.getInstance().getTimeZone());
				smarterFormattedValue = df.format(dT);
			}catch(ParseException e){
				smarterFormattedValue = "";
			}
			setText("<HTML>"+smarterFormattedValue+"</HTML>");
			
			
		}else if (format == Mode.Exchange) {
			setHorizontalAlignment(SwingConstants.LEFT);
			String exchangeDisplayName = "";
			if (null != value) {
				// The raw value is passed as both arguments of the exchange name lookup.
				exchangeDisplayName = Environment.getInstance().getConnectionMaster().getGeneralInfoManager().getExchangeName(value.toString(), value.toString());
			}
			setText(exchangeDisplayName);
		}else if (format == Mode.Profit) {
			// Two decimals with grouping and a plus sign for positive values, e.g. 1234.5 becomes
			// "+1,234.50"; green, red or white by sign. Text that does not parse is shown
			// unchanged.
			String valueAsString = getStringValue(row);
			try{
				Double profit = Double.parseDouble(valueAsString);
				String plusminus = "";
				if(profit > 0){
					plusminus = "+";
					setForeground(Color.GREEN);
				}else if(profit < 0){
					setForeground(Color.RED);
				}else{
					setForeground(Color.WHITE);
				}
				DecimalFormat formatter = new DecimalFormat("#,##0.00");
				valueAsString = plusminus+formatter.format(profit);
			}catch(NumberFormatException e){
			}
			setHorizontalAlignment(SwingConstants.RIGHT);
			setText(valueAsString);
		}else if (format == Mode.Prof) {
			// Same as Profit but with no decimals, e.g. -1234.6 becomes "-1,235" in red.
			String valueAsString = getStringValue(row);
			try{
				Double profit = Double.parseDouble(valueAsString);
				String plusminus = "";
				if(profit > 0){
					plusminus = "+";
					setForeground(Color.GREEN);
				}else if(profit < 0){
					setForeground(Color.RED);
				}else{
					setForeground(Color.WHITE);
				}
				DecimalFormat formatter = new DecimalFormat("#,##0");
				valueAsString = plusminus+formatter.format(profit);
			}catch(NumberFormatException e){
				
			}
			setHorizontalAlignment(SwingConstants.RIGHT);
			setText(valueAsString);
		}else if (format == Mode.BuySell) {
			String smarterFormattedValue = getStringValue(row);
			// Boolean.parseBoolean is true only for "true", ignoring case; any other text,
			// including empty, shows "Sell".
			boolean isBuy = Boolean.parseBoolean(smarterFormattedValue);
			String buysell = "Buy";
			if(! isBuy) buysell = "Sell";
			setText(buysell);
		}else if (format == Mode.OnOff) {
			String smarterFormattedValue = getStringValue(row);
			boolean enabled = Boolean.parseBoolean(smarterFormattedValue);
			String onoff = "On";
			if(! enabled) onoff = "Off";
			setHorizontalAlignment(SwingConstants.CENTER);
			if(enabled)setForeground(Color.GREEN);
			else setForeground(Color.RED);
			setText(onoff);
		}else if (format == Mode.StrategyName) {
			String stringValue = getStringValue(row);
			setHorizontalAlignment(SwingConstants.LEFT);
			// Only these two exact names are colored cyan; other names keep the current
			// foreground.
			if(stringValue.equals("Discretionary Long")||stringValue.equals("Discretionary Short")){
				Color c = new Color(0,255,255);
				setForeground(c);
			}
			setText(stringValue);
		} else if (format == Mode.LongShort) {
			// "Long" when the text parses as a long integer, negative ones included; anything
			// else, such as "5.0" or empty text, shows "Short".
			String smarterFormattedValue = getStringValue(row);
			boolean isLong = true;
			try{
				Long.parseLong(smarterFormattedValue);
			}catch (NumberFormatException e){
				isLong = false;
			}
			String longshort = "Long";
			if(! isLong) longshort = "Short";
			if(isLong)setForeground(Color.GREEN);
			else setForeground(Color.RED);
			setText(longshort);
		} else if (format == Mode.TextAlignRight) {
			String smarterFormattedValue = getStringValue(row);
			setHorizontalAlignment(SwingConstants.RIGHT);
			// Wrapping in HTML tags makes the JLabel render the text as HTML.
			setText("<HTML>"+smarterFormattedValue+"</HTML>");
		} else if (format == Mode.TextAlignCenter) {
			String smarterFormattedValue = getStringValue(row);
			setHorizontalAlignment(SwingConstants.CENTER);
			setText("<HTML>"+smarterFormattedValue+"</HTML>");
		} else if (format == Mode.DateTime) {
			String smarterFormattedValue;
			setHorizontalAlignment(SwingConstants.LEFT);
			String dateString = "";
			if (null != value) {
				dateString = value.toString();
			}
			// Uses the passed value rather than the model row; makeTimeFit decodes it and shortens
			// it to fit, and the nowrap style keeps it on one line.
			smarterFormattedValue = makeTimeFit(dateString, rect.getWidth(), g);
			setText("<HTML><body style=\"white-space:nowrap;\">"+smarterFormattedValue+"</body></HTML>");
		}else if (format == Mode.Price) {
			setHorizontalAlignment(SwingConstants.RIGHT);
			try{
				if(null == value){
					setText("");
				}else{
					Double cellAsDouble = Double.parseDouble(value.toString()); 
					// The price text is read from the model row, so the view row must be converted
					// first when the table is sorted or filtered. Other modes pass the view row,
					// which getStringValue converts.
					int rowIndex = table.convertRowIndexToModel(row);
					// getPriceStringValue expects a model index and does no conversion of its own.
					String smarterFormattedValue = getPriceStringValue(rowIndex);
					if (tooWide(smarterFormattedValue, rect.getWidth(), g)){
						if (tooWide(smarterFormattedValue, rect.getWidth(), g)){
							smarterFormattedValue = getSmarterFormattedValue(smarterFormattedValue, cellAsDouble, rect.getWidth(), g);
						}
					}
					setText("<HTML>"+smarterFormattedValue+"</HTML>");
				}
			}catch (NumberFormatException e){
				setText("");
			}
		} else if (format == Mode.String) {
			this.setHorizontalAlignment(SwingConstants.LEFT);
			if (null != value) {
				setText(value.toString());
			} else {
				this.setText("");
			}
		} else if (format == Mode.N0) {
			// Whole numbers with grouping; if that is too wide, the value falls back to a K, M or
			// B abbreviation or "...".
			this.setHorizontalAlignment(SwingConstants.RIGHT);
			try{
				if(null == value){
					setText("");
				}else{
					Double cellAsDouble = Double.parseDouble(value.toString());
					DecimalFormat formatter = new DecimalFormat("#,##0");
					String smarterFormattedValue = formatter.format(cellAsDouble);
					if (tooWide(smarterFormattedValue, rect.getWidth(), g)) 
						smarterFormattedValue = getSmarterFormattedValue(smarterFormattedValue, cellAsDouble, rect.getWidth(), g);
					setText("<HTML>"+smarterFormattedValue+"</HTML>");
				}
			}catch (NumberFormatException e){
				this.setText("");
			}
		} else if (format != Mode.N0) {
			setHorizontalAlignment(SwingConstants.RIGHT);
			try{
				if(null == value){
					setText("");
				}else{
					Double cellAsDouble = Double.parseDouble(value.toString());
					DecimalFormat formatter;
	
					if (format == Mode.N2) {
						formatter = new DecimalFormat("#,##0.00");
					} else if (format == Mode.N3) {
						formatter = new DecimalFormat("#,##0.000");
					} else if (format == Mode.N4) {
						formatter = new DecimalFormat("#,##0.0000");
					} else if (format == Mode.N5) {
						formatter = new DecimalFormat("#,##0.00000");
					} else if (format == Mode.N6) {
						formatter = new DecimalFormat("#,##0.000000");
					} else if (format == Mode.N7) {
						formatter = new DecimalFormat("#,##0.0000000");
					} else  {
						formatter = new DecimalFormat("#,##0.0");
					}
					
					String smarterFormattedValue = formatter.format(cellAsDouble);
					// Shrinks by dropping one decimal per step, then abbreviates. For N3 and
					// 12345.678: "12,345.678", then "12,345.68", then "12,345.7", then "12.35K" if
					// it is still too wide.
					if (tooWide(smarterFormattedValue, rect.getWidth(), g)) {
						double firstStepValue = cellAsDouble;
						double secondStepValue = cellAsDouble;
	
						if (format == Mode.N5) {
							formatter = new DecimalFormat("#,##0.0000");
						} else if (format == Mode.N4) {
							formatter = new DecimalFormat("#,##0.000");
						} else if (format == Mode.N3) {
							formatter = new DecimalFormat("#,##0.00");
						} else if (format == Mode.N2) {
							formatter = new DecimalFormat("#,##0.0");
						} else {
							// N1, N6 and N7 go straight to whole numbers at the first step; the
							// value is rounded half up by Math.round before formatting.
							formatter = new DecimalFormat("#,##0");
							firstStepValue = Math.round(cellAsDouble);
						}
						
						smarterFormattedValue = formatter.format(firstStepValue);
						if (tooWide(smarterFormattedValue, rect.getWidth(), g)) {
							
							if (format == Mode.N5) {
								formatter = new DecimalFormat("#,##0.000");
							} else if (format == Mode.N4) {
								formatter = new DecimalFormat("#,##0.00");
							} else if (format == Mode.N3) {
								formatter = new DecimalFormat("#,##0.0");
							} else if (format == Mode.N2) {
								formatter = new DecimalFormat("#,##0");
								secondStepValue = Math.round(cellAsDouble);
							}
							smarterFormattedValue = formatter.format(secondStepValue);
							
							if (tooWide(smarterFormattedValue, rect.getWidth(), g)) {
								smarterFormattedValue = getSmarterFormattedValue(smarterFormattedValue, cellAsDouble, rect.getWidth(), g);
							}
						}
					}
					setText("<HTML>"+smarterFormattedValue+"</HTML>");
				}
			} catch (NumberFormatException e) {
				setText("");
			}
		}
		
		
		super.paintComponent(g);
	}
	
	/**
	 * Tests keywords in a fixed order and the first match wins. The graphics tag "Exch" is checked
	 * before the later format keywords, and internal code "D_Time" forces DateTime whatever the
	 * format is.
	 */
	private Mode getNumberFormat(ColumnInfo cInf) {
		
		if (cInf.getFormat().equals("thermograph"))
			return Mode.Thermograph;
		
		if (cInf.getFormat().equals("relativetime"))
			return Mode.RelativeTime;
		
		if (cInf.getFormat().equals("tod"))
			return Mode.TimeOfDay;
		
		if(cInf.getGraphics().equals("Exch"))
			return Mode.Exchange;
		
		if(cInf.getFormat().equals("profit"))
			return Mode.Profit;
		
		if(cInf.getFormat().equals("prof"))
			return Mode.Prof;
		
		if(cInf.getFormat().equals("buysell"))
			return Mode.BuySell;
		
		if(cInf.getFormat().equals("onoff"))
			return Mode.OnOff;
		
		if(cInf.getFormat().equals("strategyname"))
			return Mode.StrategyName;

		if(cInf.getFormat().equals("longshort"))
			return Mode.LongShort;
		
		if(cInf.getFormat().equals("textaligncenter"))
			return Mode.TextAlignCenter;
		
		if(cInf.getFormat().equals("textalignright"))
			return Mode.TextAlignRight;
		
		if (cInf.getFormat().equals("t") || cInf.getInternalCode().equals("D_Time"))
			return Mode.DateTime;
		
		if (cInf.getFormat().equals("p"))
			return Mode.Price;

		String number = cInf.getFormat();

		try {
			Integer digits = Integer.parseInt(number);

			// Out-of-range digit counts are clamped: "9" gives N7 and "-3" gives N0; a format that
			// is not an integer gives String.
			if(digits > 7 ) digits = 7;
			if(digits < 0 ) digits = 0;

			switch (digits) {
			case 0: return Mode.N0;
			case 1: return Mode.N1;
			case 2: return Mode.N2;
			case 3: return Mode.N3;
			case 4: return Mode.N4;
			case 5: return Mode.N5;
			case 6: return Mode.N6;
			}

			return Mode.N7;

		} catch (NumberFormatException e) {
			return Mode.String;
		}
	}
	
	/**
	 * Overlays a vertical gradient across the whole component: translucent dark gray at the top
	 * fades to clear by 25% of the height, then from 30% darkens to translucent black (alpha 145
	 * of 255) at the bottom.
	 */
	private void makeCylinder(Graphics g){
		int alpha = 145;
		Color c0 = new Color(75,75,75,alpha);
		Color c1 = new Color(255,255,255,0);
		Color c2 = new Color(255,255,255,0);
		Color c3 = new Color(0,0,0,0);
		Color c4 = new Color(0,0,0,alpha);
		Point2D start = new Point2D.Float(0,0);
		Point2D end = new Point2D.Float(0,getHeight());
		// The nearly equal stops at 0.3 and 0.30001 make an abrupt switch from clear white to
		// clear black, so the lower shading starts without a visible band.
		float[] dist = {0.0f, 0.25f, 0.3f, 0.30001f, 1.0f};
		Color[] colors = {c0, c1, c2, c3, c4};
		LinearGradientPaint p = new LinearGradientPaint(start, end, dist, colors);
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setPaint(p);
		g2.fillRect(0,0,getWidth(), getHeight());
	}
	
	/**
	 * Opacity rises with distance from 50 in 10-point bands: 51, 102, 153, 204, 255. Exactly 50
	 * gives 0. For example, 35 gives 102 and 92 gives 255.
	 */
	private int getAlpha(double cell){
		int a = 0;
		if(cell < 50){
			if(cell < 10){a= 255;}
			else if(cell < 20){ a= 204;}
			else if(cell < 30){ a= 153;}
			else if(cell < 40){ a= 102;}
			else{ a= 51;} 
		}else if (cell > 50){
			if(cell < 60){ a= 51;}
			else if(cell < 70){ a= 102;}
			else if(cell < 80){ a= 153;}
			else if(cell < 90){ a= 204;}
			else{ a= 255;}
		}
		return a;
	}
	
	/**
	 * Measures the raw string in the renderer's font using the metrics of the Graphics being
	 * painted, so it only works during painting. Any HTML wrapper added later is not measured.
	 */
	private boolean tooWide(String num, double rectWidth, Graphics g){
		FontMetrics metrics = g.getFontMetrics(font);
    	int sLength = metrics.stringWidth(num);
    	return (sLength > rectWidth);
	
	}
	
	/**
	 * Values below 1000, including every negative value, become "..."; larger values are divided
	 * and abbreviated. For example, 2,500,000 becomes adjust(2.5, 'M'), which gives "2.50M".
	 */
	private String getSmarterFormattedValue(String smarterFormattedValue, double cellAsDouble, double cellBoundsWidth, Graphics g) {
		if (cellAsDouble < 1000) {
			smarterFormattedValue = "...";
		} else if (cellAsDouble < 1000000) {
			smarterFormattedValue = adjust(cellAsDouble/1000, 'K', cellBoundsWidth, g);
		} else if (cellAsDouble < 1000000000) {
			smarterFormattedValue = adjust(cellAsDouble/1000000, 'M', cellBoundsWidth, g);
		} else {
			smarterFormattedValue = adjust(cellAsDouble/1000000000, 'B', cellBoundsWidth, g);
		}
		
		return smarterFormattedValue;
	}
	
	/**
	 * Tries two, one and then zero decimals with default-locale grouping, and gives up with "..."
	 * if even the whole number plus suffix is too wide.
	 */
	private String adjust(double adjusted, char symbol, double clientWidth, Graphics g) {
		String result = String.format("%,.2f", adjusted) + symbol;
		if (tooWide(result, clientWidth, g)) {
			result = String.format("%,.1f", adjusted) + symbol;
		}
		if (tooWide(result, clientWidth, g)) {
			result = String.format("%,.0f", adjusted) + symbol;
		}
		if (tooWide(result, clientWidth, g)) {
			result = "...";
		}
		return result;
	}
	
	/**
	 * Decodes the server time, formats it in the Environment time zone, and strips leading zeros
	 * from the hour, month and day. It then drops parts until the text fits: four-digit year,
	 * two-digit year, no year, time with AM/PM, time alone, hours and minutes, and finally "...".
	 * Any exception, such as a decode failure, gives empty text.
	 */
	private String makeTimeFit(String d, double clientWidth, Graphics g) {
		
		SimpleDateFormat df = new SimpleDateFormat("hh:mm:ss a MM/dd/yyyy");
		df.setTimeZone(Environment.getInstance().getTimeZone());
		
		try {
			Date dataDate = ServerFormats.decodeServerTime(d);
			String dString = df.format(dataDate);
			// Stripping the whole string removes only the hour's leading zero, e.g. "09:05:07"
			// becomes "9:05:07"; minutes and seconds keep theirs.
			String s = stripZeroFromDateTime(dString);
			String[] parts = s.split(" ");
			String timePortion = stripZeroFromDateTime(parts[0]);
			String DatePortion = parts[2];
			String AMPM = parts[1];
			String[] hrMinSec = timePortion.split(":");
			String[] dateParts = DatePortion.split("/");
			String month = stripZeroFromDateTime(dateParts[0]);
			String day = stripZeroFromDateTime(dateParts[1]);
			String year = dateParts[2];
			String abbreviatedYear = year.substring(2);

			s = timePortion + " " + AMPM + " " + month + "/" + day + "/" + year;
			if (tooWide(s, clientWidth, g))
				s = timePortion + " " + AMPM + " " + month + "/" + day + "/" + abbreviatedYear;
			if (tooWide(s, clientWidth, g))
				s = timePortion + " " + AMPM + " " + month + "/" + day;
			if (tooWide(s, clientWidth, g)){
				s = timePortion + " " + AMPM;
			}
			if (tooWide(s, clientWidth, g))
				s = timePortion + "   ";
			if (tooWide(s, clientWidth, g)){
				s = hrMinSec[0] + ":" + hrMinSec[1];
			}
			if (tooWide(s, clientWidth, g))
				s = "...";

			return s;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Removes one leading zero unless the piece is a single character: "07" becomes "7", while "0"
	 * and "10" are unchanged.
	 */
	private String stripZeroFromDateTime(String piece) {

		if(piece.length() == 1) return piece;

		if (piece.startsWith("0")) {
			return piece.substring(1);
		} else {
			return piece;
		}
	}
	
	
	
	/**
	 * The date-time formats for client columns must be parse-able by:
	 * "hh:mm:ss a MM/dd/yyyy".
	 * 
	 * Relative time creates a String that summarizes how far in the future or
	 * past a date is relative to the current system time. (very fuzzy precision
	 * but useful)
	 * 
	 * @param dt
	 *            date to be compared to the system's current time.
	 * @return Summary of how far in the future/past the date is.
	 */ 
    private String getRelativeTime(Date dt) {

        // Compared against the system clock at paint time, so the text changes each time the cell
        // repaints.
        Date current = Calendar.getInstance().getTime();
        
        // In seconds, negative when the date lies ahead.
        // Not rounded.
        long delta = (current.getTime() - dt.getTime()) / 1000;

        int SECOND = 1;
        int MINUTE = 60 * SECOND;
        int HOUR = 60 * MINUTE;
        int DAY = 24 * HOUR;
        int MONTH = 30 * DAY;
        
        // time ahead of current
        if (delta< 0) {
        	// opposite sign to work with
        	delta = Math.abs(delta);
        	//In seconds. Always positive
        	long ts = (dt.getTime() - current.getTime()) / 1000;
        	
            // Future bands: under a minute in seconds, under 2 minutes "in a min", under 45
            // minutes rounded minutes, under 100 minutes "in an hour", under a day rounded hours,
            // under 2 days "tomorrow", under 30 days rounded days. For example, 90 minutes ahead
            // gives "in an hour" and 3 hours ahead gives "in 3 hours".
            if (delta < 1 * MINUTE) {
                return ts == 1 ? "in one sec" : "in " + ts + " sec from now";
            }
            if (delta < 2 * MINUTE) {
                return "in a min";
            }
            if (delta < (45 * MINUTE)) {
                return "in "+ ((Math.round(ts/60.0) + "")) + " min";
            }
            if (delta < (100 * MINUTE)) {
            	return "in an hour";
            }
            if (delta < 24 * HOUR) {
                return "in " + ((Math.round(ts/3600.0) + "")) + " hours";
            }
            if (delta < 48 * HOUR) {
                return "tomorrow";
            }
            if (delta < 30 * DAY) {
                return "in " + ((Math.round(ts/86400.0) + "")) + " days from now";
            }
            if (delta < 360 * DAY) {
                // would have returned with one month if less than one
                // So it doesn't need to be tested.
                int months = (int)Math.floor(ts/86400.0/30.0);
                
                // Months are floored 30-day periods, so 45 days ahead gives floor(1.5) = 1, which
                // is "in one month".
                return months <= 1 ? "in one month" : "in " + months + " months";
            }

            // Years are floored 365-day periods, so 400 days ahead gives 1, which is "in one
            // year", while 365 to 399 days also reach here.
            int years = (int)Math.floor(ts/86400.0/365.0);
            
            // if less than a year ahead then would have returned
            return years <= 1 ? "in one year" : "in " + years + " years";
        }
        // Past bands mirror the future ones, except "an hour ago" lasts until 2 hours instead of
        // 100 minutes. A delta of 0 gives "0 sec ago"; 150 seconds rounds 2.5 up to "3 min ago".
        if (delta < 1 * MINUTE) {
            return delta == 1 ? "one sec ago" : delta + " sec ago";
        }
        if (delta < 2 * MINUTE) {
            return "a min ago";
        }
        if (delta < (45 * MINUTE)) {
            return ((Math.round(delta/60.0) + "")) + " min ago";
        }
        if (delta < 2 * HOUR) {
            return "an hour ago";
        }
        if (delta < 24 * HOUR) {
            return ((Math.round(delta/3600.0) + "")) + " hours ago";
        }
        if (delta < 48 * HOUR) {
            return "yesterday";
        }
        if (delta < 30 * DAY) {
            return ((Math.round(delta/86400.0) + "")) + " days ago";
        }
        if (delta < 360 * DAY) {
        	// would have returned with one month if less than one
            // So it doesn't need to be tested again.
            int months = (int) Math.floor(delta/86400.0/30.0);
            return months <= 1 ? "one month ago" : months + " months ago";
        }
        
        int years = (int) Math.floor(delta/86400.0/365.0);
        return years <= 1 ? "one year ago" : years + " years ago";
    }
	
	/**
	 * Reads the model row at the given index with no view-to-model conversion. Returns an empty
	 * string when the index is greater than the row count, and null when the row has no entry for
	 * this wire name.
	 */
	private Object getObjectValue(int rowIndex) {
	
		TableModel tm = table.getModel();
		RowDataTableModel rModel = ((RowDataTableModel) tm);
		
		if (rowIndex > rModel.getRowCount())
			return "";

		RowData rowData = rModel.getRow(rowIndex);
		if (rowData.getData().containsKey(wirename)) {
			return rowData.getData().get(wirename);
		} else {
			return null;
		}
	}

	/**
	 * Takes a view row index and converts it to the model index before reading, so sorted or
	 * filtered tables show the right row. The row-count check is applied to the view index. A
	 * missing row gives empty text.
	 */
	private String getStringValue(int rowIndex) {
	
		TableModel tm = table.getModel();
		RowDataTableModel rModel = ((RowDataTableModel) tm);
		
		if (rowIndex > rModel.getRowCount())
			return "";

		RowData rowData = rModel.getRow(table.convertRowIndexToModel(rowIndex));
		if (null == rowData) {
			return "";
		}
		return rowData.getAsString(wirename);
	}
	
	/**
	 * Formats the model row's value with no grouping: four decimals when the row's "four_digits"
	 * field is "1", otherwise two. For example, 1.23456 becomes "1.2346" or "1.23". Values that do
	 * not parse give empty text.
	 */
	private String getPriceStringValue(int rowIndex){
		TableModel tm = table.getModel();
		RowDataTableModel rModel = ((RowDataTableModel) tm);
		
		if (rowIndex > rModel.getRowCount())
			return "";

		RowData rowData = rModel.getRow(rowIndex);
		if (null == rowData) {
			return "";
		}
		
		String cellData = rowData.getAsString(wirename);
		Double cellAsDouble = ServerFormats.tryParseDouble(cellData);
		if (null == cellAsDouble) return "";
		
		String pattern;
		if (rowData.getAsString("four_digits").equals("1")){
			pattern = "0.0000";
		}else{
			pattern = "0.00";
		}
		DecimalFormat formatter = new DecimalFormat(pattern);
		return formatter.format(cellAsDouble);
	}

}
