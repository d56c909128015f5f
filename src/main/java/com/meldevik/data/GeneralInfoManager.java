/*
 * Keeps a periodically refreshed copy of server-wide reference data: alert types with their
 * direction, descriptions and quality settings, exchange descriptions, the oldest alert in history
 * and a day count. Each ping update checks how old the last good reply is and, when it is too old,
 * sends a general_info command. The reply is parsed into fresh maps that replace the volatile
 * fields whole, so readers on other threads see either the old set or the new one. Registered
 * listeners are told after every good reply.
 */
package com.meldevik.data;

import com.meldevik.serverconnection.ServerFormats;
import com.meldevik.serverconnection.TalkWithServer;
import com.meldevik.util.XmlHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class GeneralInfoManager {
	private static final Logger logger = Logger.getLogger(GeneralInfoManager.class.getName());
	
	public interface Listener {
		public void infoReceived(GeneralInfoManager source);
	}
	public enum AlertColorType {
		Unknown,
		Bullish,
		Bearish,
		Neutral
	}	
	/**
	 * A copy-on-write set lets listeners be added or removed while a notification loop runs, since
	 * the loop walks a snapshot.
	 */
	private final Set<Listener> listeners = new CopyOnWriteArraySet<Listener>();

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * dataReady stays true once any good reply has arrived, even if later replies fail;
	 * lastResponseGood reflects only the latest reply.
	 */
	private boolean dataReady;
	private boolean lastResponseGood;
	private Date lastGoodResponseTime;
	private int debugCountBad;
	private int debugCountGood;
	
	public boolean getDataReady() {
		return dataReady;
	}
	
	public boolean getLastResponseGood() {
		return lastResponseGood;
	}
	
	/**
	 * Milliseconds since the last good reply, or Long.MAX_VALUE before the first one, which makes
	 * the first ping trigger a request.
	 */
	public long getLastGoodResponseAge() {
		if (null==lastGoodResponseTime) {
			return Long.MAX_VALUE;
		} else {
			return new Date().getTime()-lastGoodResponseTime.getTime();
		}
	}
	
	private void requestNow() {
		sendManager.sendMessage(
			TalkWithServer.createMessage(
					"command",
					"general_info"),
		new TalkWithServer.IResponseListener() {
			public void onResponse(byte[] body, Object clientId) {
				response(body);
			}
		});
	}
	
	/**
	 * A null or unparsable body only bumps the bad count and clears lastResponseGood. All earlier
	 * data and the good-response time are left untouched, so the next ping asks again.
	 */
	private void response(byte[] body) {
		Element document = XmlHelper.get(body);
		if (null==document) {
			++debugCountBad;
			lastResponseGood = false;
			logger.info(
				(null==body ? "no response" : "invalid response")+
				", debugCountBad="+debugCountBad+
				", debugGood="+debugCountGood);
			return;
		}
		++debugCountGood;
		
		Element alertTypes = XmlHelper.getChildElement(
				document, "ALERT_TYPES");
		Map<String,AlertColorType> colorsTemp = new HashMap<String,AlertColorType>();
		Map<String,Element> alertInfoTemp = new HashMap<String,Element>();
		List<String> alertsInOrderTemp = new ArrayList<String>();
		// The child order of ALERT_TYPES is kept in alertsInOrder, and each child's element name
		// is its code. DIRECTION "+" maps to Bullish, "-" to Bearish, and anything else or a
		// missing attribute to Neutral.
		for (Element alertElement : XmlHelper.getChildElements(alertTypes)) {
			String internalCode = alertElement.getNodeName();
			alertsInOrderTemp.add(internalCode);
			alertInfoTemp.put(internalCode, alertElement);
			String direction = XmlHelper.getStringAttribute(
					alertElement, "DIRECTION", "");
			if ("+".equals(direction)) {
				colorsTemp.put(internalCode, AlertColorType.Bullish);
			} else if ("-".equals(direction)) {
				colorsTemp.put(internalCode, AlertColorType.Bearish);
			} else {
				colorsTemp.put(internalCode, AlertColorType.Neutral);
			}
		}
		// Fields are replaced only after the temporary maps are complete, so a reader never sees a
		// half-filled map.
		colors = Collections.unmodifiableMap(colorsTemp);
		alertInfo = alertInfoTemp;
		alertsInOrder = alertsInOrderTemp;
		
		Element exchanges = XmlHelper.getChildElement(
			document, "EXCHANGES");
		Map<String,Element> exchangeInfoTemp = new HashMap<String,Element>();
		for (Element exchangeElement : XmlHelper.getChildElements(
				exchanges)) {
			// Exchanges are keyed by their CODE attribute; a missing code becomes the empty key
			// and a later duplicate replaces an earlier one.
			String internalCode = XmlHelper.getStringAttribute(
					exchangeElement, "CODE", "");
			exchangeInfoTemp.put(internalCode, exchangeElement);
		}
		exchangeInfo = exchangeInfoTemp;
		oldestAlert = ServerFormats.decodeServerTime(XmlHelper.getStringAttribute(document, "OLDEST_ALERT", "", "HISTORY"));
		oddsmakerDays = XmlHelper.getIntAttribute(document, "DAYS", ODDSMAKER_DAYS_DEFAULT, "OM_DAY_COUNT", 0);
		
		dataReady = true;
		lastResponseGood = true;
		lastGoodResponseTime = new Date();
		logger.info("good message received");
		
		// A listener throwing a RuntimeException is logged and skipped so the rest still get
		// notified.
		for (Listener listener : listeners) {
			try {
				listener.infoReceived(this);
			} catch (RuntimeException ex) {
				logger.warn("Exception in callback", ex);
			}
		}
	}

	private volatile Map<String,AlertColorType> colors = 
			(Map<String,AlertColorType>) Collections.EMPTY_MAP;
	
	/**
	 * Codes absent from the latest reply, including every code before the first reply, give
	 * Unknown rather than null.
	 */
	public AlertColorType getAlertColor(String internalCode) {
		Map<String, AlertColorType> colorsTemp = colors;
		AlertColorType result = colorsTemp.get(internalCode);
		if (null==result) {
			return AlertColorType.Unknown;
		} else {
			return result;
		}
	}
	
	private volatile Map<String,Element> alertInfo = 
			(Map<String,Element>) Collections.EMPTY_MAP;
	
	public String getAlertName(String internalCode) {
		Map<String, Element> alertInfoTemp = alertInfo;
		Element element = alertInfo.get(internalCode);
		if (null==element) {
			return "";
		} else {
			return XmlHelper.getStringAttribute(element, "DESCRIPTION", "");
		}
	}
	
	public String getAlertFilter(String internalCode) {
		Map<String, Element> alertInfoTemp = alertInfo;
		Element element = alertInfo.get(internalCode);
		if (null==element) {
			return "";
		} else {
			return XmlHelper.getStringAttribute(element, "QUALITY_NAME", "");
		}		
	}

	public String getQualityFormat(String internalCode) {
		Map<String, Element> alertInfoTemp = alertInfo;
		Element element = alertInfo.get(internalCode);
		if (null==element) {
			return "";
		} else {
			return XmlHelper.getStringAttribute(element, "QUALITY_FORMAT", "");
		}
	}
	
	private volatile List<String> alertsInOrder = null;
	
	/**
	 * Returns null until the first good reply has been parsed.
	 */
	public List<String> getAlertsInOrder() {
		return alertsInOrder;
	}
	
	private volatile Map<String,Element> exchangeInfo = 
			(Map<String,Element>) Collections.EMPTY_MAP;

	public String getExchangeName(String internalCode) {
		return getExchangeName(internalCode, internalCode);
	}
	
	/**
	 * The one-argument form passes the code as the default, so an unknown exchange code is
	 * returned unchanged.
	 */
	public String getExchangeName(String internalCode, String defaultValue) {
		Map<String, Element> exchangeInfoTemp = exchangeInfo;
		Element element = exchangeInfoTemp.get(internalCode);
		if (null==element) {
			return defaultValue;
		} else {
			return XmlHelper.getStringAttribute(element, "DESCRIPTION", defaultValue);
		}
	}
	
	private final SendManager sendManager;
	
	GeneralInfoManager(SendManager sendManager, PingManager pingManager) {
		this.sendManager = sendManager;
		pingManager.addPingCallback(
			new PingManager.PingCallback() {
				@Override
				public void onPingUpdate(Long pingTime) {
					doTimerEvent();
				}
			});
	}
	
	/**
	 * Runs on every ping update, so the ping rate sets how soon a stale or failed request is
	 * retried.
	 */
	private void doTimerEvent() {
		long age = getLastGoodResponseAge();
		if (age>MAX_AGE) {
			logger.info("Requesting after "+age+"ms.");
			requestNow();
		}
	}
	
	/**
	 * Eight hours: 1000*60*60*8 = 28,800,000 ms.
	 */
	private static final long MAX_AGE =
			1000L
			*60L
			*60L
			*8L;
	
	private volatile Date oldestAlert;
	private static final int ODDSMAKER_DAYS_DEFAULT = 30;
	private volatile int oddsmakerDays = ODDSMAKER_DAYS_DEFAULT;
	/**
	 * Thirty days: 1000*60*60*24*30 = 2,592,000,000 ms.
	 */
	private static final long DEFAULT_OLDEST =
			1000L
			*60L
			*60L
			*24L
			*30L;

	/**
	 * Without a server value, the result is recomputed on each call as now minus thirty days, so
	 * it moves forward with the clock.
	 */
	public Date getOldestAlert() {
		Date result = oldestAlert;
		if (null==result) {
			result = new Date(new Date().getTime() - DEFAULT_OLDEST);	
		}
		return result;
	}
	
	public int getOddsMakerDays() {
		return oddsmakerDays;
	}
	
}
