package com.meldevik.gui;

import com.meldevik.data.ConnectionMaster;
import com.meldevik.util.AutoFactory;
import com.meldevik.util.SymbolListsCacheManager;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.apache.log4j.Logger;

/**
 * A bit of a kitchen sink, a place to put random objects and functions
 * so that they'll be shared and available when we need them.  Implemented
 * as a singleton.
 */
public class Environment
{
	private static final Logger logger = Logger.getLogger ( Environment.class.getName() );
	
	private static Environment instance;
	/**
	 * Created lazily on first use without locking, so the first call is expected from one thread.
	 */
	public static Environment getInstance ( )
	{
		if ( null == instance )
		{
			instance = new Environment ( );
		}
		return instance;
	}
	
	private final ConnectionMaster connectionMaster;

	private final SymbolListsCacheManager symbolListCacheManager;

	private Environment ( )
	{
		connectionMaster = new ConnectionMaster ( );
		// The connection factory is set before the list cache manager is built from the same
		// connection master.
		connectionMaster.getConnectionBase().setConnectionFactory(
				AutoFactory.initialize(connectionMaster));
		symbolListCacheManager = new SymbolListsCacheManager(connectionMaster.getListManager());
	}
	
	public ConnectionMaster getConnectionMaster ( )
	{
		return connectionMaster;
	}

	public SymbolListsCacheManager getSymbolListsCacheManager()
	{
		return symbolListCacheManager;
	}
	
	public Color getSelectedRowBackgroundColor ( )
	{
		return new Color ( 0x3399ff );
	}

	public Color getSelectedRowForegroundColor ( )
	{
		return Color.WHITE;
	}

	public Color getRecentRowBackgroundColor ( )
	{
		return Color.BLACK;
	}
	
	public Color getRecentRowForegroundColor ( )
	{
		return Color.WHITE;
	}
	
	public TimeZone getTimeZone() {
		return TimeZone.getTimeZone(EASTERN_TIME_ZONE_ID);
	}
	
	/**
	 * All time methods here use this zone, whatever the machine's own zone is.
	 */
	private final String EASTERN_TIME_ZONE_ID = "America/New_York"; 
	/**
	 * 
	 * @return Market open in Eastern Time as a time stamp.
	 */
	public Date getMarketOpenLocalTime(){
		final Calendar cal = Calendar.getInstance ( TimeZone.getTimeZone ( EASTERN_TIME_ZONE_ID ) );
		// Keeps today's Eastern date and sets 9:30:00; milliseconds stay from the current time.
		// For example, at 14:05:12.345 Eastern the result is 09:30:00.345 the same day.
		cal.set(cal.get(Calendar.YEAR), 
				cal.get(Calendar.MONTH), 
				cal.get(Calendar.DATE), 
				9, 30, 00);
		return cal.getTime();
	}
	/**
	 * 
	 * @return Market close in Eastern Time as a time stamp.
	 */
	public Date getMarketCloseLocalTime(){
		final Calendar cal = Calendar.getInstance ( TimeZone.getTimeZone ( EASTERN_TIME_ZONE_ID ) );
		// Same as the open time, but 16:00:00 Eastern on today's Eastern date.
		cal.set(cal.get(Calendar.YEAR), 
				cal.get(Calendar.MONTH), 
				cal.get(Calendar.DATE), 
				16, 00, 00);
		return cal.getTime();
	}

	public Calendar getCalendarInPreferredTimeZone ( )
	{
		final Calendar cal = Calendar.getInstance ( TimeZone.getTimeZone ( EASTERN_TIME_ZONE_ID ) );
		return cal;
	}
	 public String getFormattedDateTime(Date date, String format){
		final SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		dateFormat.setTimeZone(getTimeZone());
		return dateFormat.format(date);
	 }
	/**
	 * @return
	 * The current date and time.
	 */
	public Date getDateInPreferredTimeZone ( )
	{
		final Calendar cal = Calendar.getInstance ( TimeZone.getTimeZone ( EASTERN_TIME_ZONE_ID ) );
		return cal.getTime();
	}

	
	public String getWindowName (String exitConditionAlert) throws UnsupportedEncodingException{
		final Map<String, String> parameters = splitQuery(exitConditionAlert);
		// Reads the WN parameter of a config string such as "...&WN=New+Highs&..."; the result is
		// null when it is absent.
		return parameters.get("WN");
	}

	/**
	 * Splits a URL query string into its decoded name/value pairs, in order.
	 * 
	 * @param query
	 * @return
	 * @throws UnsupportedEncodingException
	 */
public static Map<String, String> splitQuery(String query) throws UnsupportedEncodingException {
    Map<String, String> query_pairs = new LinkedHashMap<String, String>();
    // Each pair is split at the first "=", so "a=b=c" gives name "a" and value "b=c"; a later
    // duplicate name replaces the earlier value.
    String[] pairs = query.split("&");
    for (String pair : pairs) {
        int idx = pair.indexOf("=");
        if (idx < 0) {
            continue;
        }
        query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
    	}
    return query_pairs;
    }
	/**
	 * Play a sound file.  The line is closed once playback stops.
	 * Errors are logged.
	 * @param soundFile
	 */	
	public static void playSound(final File soundFile)
	{
		// Play an AudioInputStream
		if ( soundFile != null )
		{
			try
			{
				final AudioInputStream audioIn = AudioSystem.getAudioInputStream(soundFile);
				final Clip clip = AudioSystem.getClip();
				clip.open(audioIn);
				clip.addLineListener(new LineListener() {
					@Override
					public void update(LineEvent event) {
						if (event.getType() == LineEvent.Type.STOP) {
							// Closes the line when playback stops, so each played clip releases
							// its audio line.
							event.getLine().close();
						}
					}
				});
				clip.start();
			}
			catch (UnsupportedAudioFileException e)
			{
				logger.warn ( e.toString() );
			}
			catch (IOException e)
			{
				logger.warn ( e.toString() );
			}
			catch (LineUnavailableException e)
			{
				logger.warn( e.toString() );
			}
			catch ( Exception e )
			{
				logger.warn( "other exception", e );
			}
		}
	}
	
	/**
	 * Fetches the icon from a file packaged with the jar, and puts it in a JLabel 
	 * which is returned.  In case of failure, returns null.
	 * @param pathToImage
	 * @return
	 */
	public static JLabel getImageIcon ( final String pathToImage )
	{
		BufferedImage image = null;
		JLabel formIcon = null;
		try 
		{
			// Uses the instance field directly, so getInstance must have run before this is
			// called.
			image = ImageIO.read(instance.getClass().getResourceAsStream(pathToImage));
		} 
		catch (IOException ex) 
		{
			logger.warn ( ex.toString() );
		}
		catch (IllegalArgumentException ex) 
		{
			logger.warn ( ex.toString() );
		}
		// A missing or unreadable image yields null rather than an empty label.
		if ( image != null )
		{
			ImageIcon imageIcon = new ImageIcon(image);
			formIcon = new JLabel();
			formIcon.setIcon(imageIcon);
		}
		return formIcon;
	}

	/**
	 * Fetches a possibly animated icon from a file packaged with the jar.
	 * Returns null if the resource cannot be found.
	 * 
	 * @param pathToImage
	 */
    public static ImageIcon getAnimatedImageIcon ( final String pathToImage )
	{
        // Load the image using a relative path
        final ClassLoader cldr = getInstance().getClass().getClassLoader();
        final java.net.URL imageURL   = cldr.getResource(pathToImage);
        if ( imageURL == null )
        {
        	return null;
        }
        else
        {
        	final ImageIcon icon = new ImageIcon ( imageURL );
        	final JLabel label = new JLabel ( icon );
        	// A label as image observer keeps an animated image advancing its frames.
        	icon.setImageObserver( label );
        	return icon;
        }
    }
}
