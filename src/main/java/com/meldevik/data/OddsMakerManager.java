package com.meldevik.data;

import com.meldevik.serverconnection.ServerFormats;
import com.meldevik.serverconnection.TalkWithServer;
import com.meldevik.util.XmlHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Sends OddsMaker requests to the server and routes the server's replies
 * to the OddsMaker objects that made them.
 */

public class OddsMakerManager
{
    private static final Logger logger = Logger.getLogger(OddsMakerManager.class.getName());

    public static enum OddsMakerDisposition {
        NotStarted,
        Working,
        Done
    }

    /** When to give up on the stock making the required move. */
    public static enum TimeoutType { Close, Open, MinutesAfterEntry, FutureClose }

    /** How the exit condition is specified. */
    public static enum ExitConditionType { None, Alert, TrailingBars, TrailingPercent }

    /** Which market the test runs against.
     */
    public static enum SelectedLocation { US, Canada }

    /** Which of the two column sets we will be using.
     */
    public static enum OddsMakerColumnConfiguration { Strategy, Favorites }

    /** The settings for a single OddsMaker test.
     */
    public static class OddsMakerRequest {
        /** If true, progress is delivered to the callbacks as XML.
         */
        private boolean xmlMode;
        /** When calculating Profitable Changes, this determines if we're looking for the stock
         * to go "Up" or "Down".
         */
        private boolean successDirectionUp;
        /** When calculating Profitable Changes, this determines if the limits are based on a percentage
         * or by real price.
         * If false, this uses the amount.
         * if true, this uses a percentage.
         */
        private boolean successTypePercent;
        /** When calculating Profitable Changes, this is minimum amount the stock must
         * change by in the direction given by successDirectionUp.  This is expressed
         * as a dollar amount or a percentage depending on successTypePercent.
         */
        private double successMinMove;
        /** Where we start taking entries.
         */
        private int entryTimeStart;
        /** Where we stop taking entries.
         */
        private int entryTimeEnd;
        /** Method of determining when to give up on the stock ever making the required
         * move.
         */
        private TimeoutType timeoutType = TimeoutType.MinutesAfterEntry;
        /** The number of minutes before the close of the market to timeout.
         */
        private int beforeCloseMinutes;
        /** The number of minutes to wait after each entry before giving up.
         */
        private int timeoutMinutes = 1;
        /** The number of days to wait when timeoutType is Open.
         */
        private int atOpenDays;
        /** The number of days to wait when timeoutType is Close.
         */
        private int atCloseDays;
        /** The number of days to test.
         */
        private int daysOfTest;
        /** The number of days to skip.
         */
        private int skipDays;
        /**
         * Null means no profit target. In that case it is left out of both save and the server
         * request.
         */
        private Double profitTarget;
        /**
         * Null means no stop loss, treated the same way as the profit target.
         */
        private Double stopLoss;
        /**
         * Sent to the server as "1", or as an empty string when false.
         */
        private boolean stopLossWiggle;
        private String entryCondition;
        private ExitConditionType exitConditionType = ExitConditionType.None;
        /**
         * Used only for TrailingBars and TrailingPercent, where it becomes the value in the form
         * string.
         */
        private double exitConditionTrailingStop;
        /**
         * Sent as the exit condition only when the type is Alert.
         */
        private String exitConditionAlert;
        private SelectedLocation location = SelectedLocation.US;
        /** If true, the server streams the CSV file back to us.
         */
        private boolean requestCsvFile;
        /** Determines which of the two column configurations is used.
         */
        private OddsMakerColumnConfiguration columnConfig = OddsMakerColumnConfiguration.Strategy;

        /** Copy a bunch of fields from this object into
         * Element description. These fields correspond
         * more or less exactly to fields in the OddsMaker
         * window.
         */
        public void save(Element description) {
            // save and load must use the same child name, "ODDSMAKER_REQUEST".
            Element om = XmlHelper.newElement(description, "ODDSMAKER_REQUEST");
            XmlHelper.setAttribute(om, "SUCCESS_DIRECTION_UP",     isSuccessDirectionUp()     ? "1" : "0");
            XmlHelper.setAttribute(om, "SUCCESS_TYPE_PERCENT",     isSuccessTypePercent()     ? "1" : "0");
            XmlHelper.setAttribute(om, "SUCCESS_MIN_MOVE",         ServerFormats.toString(getSuccessMinMove()));
            XmlHelper.setAttribute(om, "ENTRY_TIME_START",         Integer.toString(getEntryTimeStart()));
            XmlHelper.setAttribute(om, "ENTRY_TIME_END",           Integer.toString(getEntryTimeEnd()));
            XmlHelper.setAttribute(om, "TIMEOUT_TYPE",             getTimeoutType().toString());
            XmlHelper.setAttribute(om, "BEFORE_CLOSE_MINUTES",     Integer.toString(getBeforeCloseMinutes()));
            XmlHelper.setAttribute(om, "TIMEOUT_MINUTES",          Integer.toString(getTimeoutMinutes()));
            XmlHelper.setAttribute(om, "AT_OPEN_DAYS",             Integer.toString(getAtOpenDays()));
            XmlHelper.setAttribute(om, "AT_CLOSE_DAYS",            Integer.toString(getAtCloseDays()));
            XmlHelper.setAttribute(om, "DAYS_OF_TEST",             Integer.toString(getDaysOfTest()));
            XmlHelper.setAttribute(om, "SKIP_DAYS",                Integer.toString(getSkipDays())); 
            // A null target or stop loss is left out of the XML entirely.
            if (null != getProfitTarget())
                XmlHelper.setAttribute(om, "PROFIT_TARGET",        ServerFormats.toString(getProfitTarget().doubleValue()));
            if (null != getStopLoss())
                XmlHelper.setAttribute(om, "STOP_LOSS",            ServerFormats.toString(getStopLoss().doubleValue()));
            // Booleans are written as "1" or "0".
            XmlHelper.setAttribute(om, "STOP_LOSS_WIGGLE",         isStopLossWiggle()         ? "1" : "0");  
            XmlHelper.setAttribute(om, "ENTRY_CONDITION",          getEntryCondition());
            XmlHelper.setAttribute(om, "EXIT_CONDITION_TYPE",      getExitConditionType().toString());
            XmlHelper.setAttribute(om, "EXIT_CONDITION_TRAILING_STOP",
                                                                   ServerFormats.toString(getExitConditionTrailingStop()));
            XmlHelper.setAttribute(om, "EXIT_CONDITION_ALERT",     getExitConditionAlert()); 
            XmlHelper.setAttribute(om, "LOCATION",                 getLocation().toString());
            XmlHelper.setAttribute(om, "REQUEST_CSV_FILE",         isRequestCsvFile()         ? "1" : "0");
            // Enum values are written by name, so renaming a constant breaks reading back older
            // saved data.
            XmlHelper.setAttribute(om, "COLUMN_CONFIG",            getColumnConfig().toString());
        }
        
        /** Restores the fields written by save().  Missing attributes
         * get default values.
         * 
         * @param source previously persisted preferences.
         */
        public void load(Element source) {
            // All attributes are read from this child. Missing attributes fall back to the
            // defaults given below.
            Element om = XmlHelper.getChildElement(source, "ODDSMAKER_REQUEST");
            setSuccessDirectionUp(    XmlHelper.getBooleanAttribute(om, "SUCCESS_DIRECTION_UP",  true ));    
            setSuccessTypePercent(    XmlHelper.getBooleanAttribute(om, "SUCCESS_TYPE_PERCENT",  false ));    
            setSuccessMinMove(        XmlHelper.getDoubleAttribute( om, "SUCCESS_MIN_MOVE",      0.01 ));    
            setEntryTimeStart(        XmlHelper.getIntAttribute(    om, "ENTRY_TIME_START",      0));    
            setEntryTimeEnd(          XmlHelper.getIntAttribute(    om, "ENTRY_TIME_END",        30));    
            // valueOf throws IllegalArgumentException for a stored name that is not a constant.
            // The same applies to the other enum reads below.
            setTimeoutType(        TimeoutType.valueOf(XmlHelper.getStringAttribute(om, "TIMEOUT_TYPE",          "MinutesAfterEntry")));    
            setBeforeCloseMinutes(    XmlHelper.getIntAttribute(    om, "BEFORE_CLOSE_MINUTES",  1 ));    
            setTimeoutMinutes(        XmlHelper.getIntAttribute(    om, "TIMEOUT_MINUTES",       1 ));    
            setAtOpenDays(            XmlHelper.getIntAttribute(    om, "AT_OPEN_DAYS",          1 ));    
            setAtCloseDays(           XmlHelper.getIntAttribute(    om, "AT_CLOSE_DAYS",         1 ));    
            setDaysOfTest(            XmlHelper.getIntAttribute(    om, "DAYS_OF_TEST",          1 ));    
            setSkipDays(              XmlHelper.getIntAttribute(    om, "SKIP_DAYS",             1 ));    
            // A missing attribute loads as null, so after load it is again left out of the server
            // request.
            setProfitTarget(          XmlHelper.getStringAttribute( om, "PROFIT_TARGET",         "" ).isEmpty() ? null
                                    : XmlHelper.getDoubleAttribute( om, "PROFIT_TARGET",         0.0 ));    
            setStopLoss(              XmlHelper.getStringAttribute( om, "STOP_LOSS",             "" ).isEmpty() ? null
                                    : XmlHelper.getDoubleAttribute( om, "STOP_LOSS",             0.0 ));    
            setStopLossWiggle(        XmlHelper.getBooleanAttribute(om, "STOP_LOSS_WIGGLE",      false ));
            // A missing entry condition becomes "", not null.
            setEntryCondition(        XmlHelper.getStringAttribute( om, "ENTRY_CONDITION",       "" ));
            setExitConditionType( ExitConditionType.valueOf(XmlHelper.getStringAttribute(om, "EXIT_CONDITION_TYPE",      "None")));
            setExitConditionTrailingStop(XmlHelper.getDoubleAttribute(om, "EXIT_CONDITION_TRAILING_STOP",1.0));
            setExitConditionAlert(    XmlHelper.getStringAttribute( om, "EXIT_CONDITION_ALERT",  "" ));    
            setLocation(    SelectedLocation.valueOf(XmlHelper.getStringAttribute(om, "LOCATION",                   "US")));
            // Defaults to true, unlike the field's own default of false.
            setRequestCsvFile(        XmlHelper.getBooleanAttribute(om, "REQUEST_CSV_FILE",      true ));  
            setColumnConfig(   OddsMakerColumnConfiguration.valueOf(XmlHelper.getStringAttribute(om,"COLUMN_CONFIG","Strategy")));
        }

        /**
         * If true, progress is delivered to the callbacks as XML.
         */
        public boolean isXmlMode() {
            return xmlMode;
        }
        /**
         * If true, progress is delivered to the callbacks as XML.
         */
        public void setXmlMode(boolean xmlMode) {
            this.xmlMode = xmlMode;
        }
        /** When calculating Profitable Changes, this determines if we're looking for the
         * stock to go "Up" or "Down".
         */
        public boolean isSuccessDirectionUp() {
            return successDirectionUp;
        }
        /** When calculating Profitable Changes, this determines if we're looking for the
         * stock to go "Up" or "Down".
         */
        public void setSuccessDirectionUp(boolean successDirectionUp) {
            this.successDirectionUp = successDirectionUp;
        }
        /** When calculating Profitable Changes, this determines if the limits are based
         * on a percentage or by real price.
         * If false, this uses the amount.
         * if true, this uses a percentage.
         */
        public boolean isSuccessTypePercent() {
            return successTypePercent;
        }
        /** When calculating Profitable Changes, this determines if the limits are based
         * on a percentage or by real price.
         * If false, this uses the amount.
         * if true, this uses a percentage.
         */
        public void setSuccessTypePercent(boolean successTypePercent) {
            this.successTypePercent = successTypePercent;
        }
        /** When calculating Profitable Changes, this is minimum amount the stock must
         * change by in the direction given by successDirectionUp.  This is expressed
         * as a dollar amount or a percentage depending on successTypePercent.
         */
        public double getSuccessMinMove() {
            return successMinMove;
        }
        /** When calculating Profitable Changes, this is minimum amount the stock must
         * change by in the direction given by successDirectionUp.  This is expressed
         * as a dollar amount or a percentage depending on successTypePercent.
         */
        public void setSuccessMinMove(double SuccessMinMove) {
            this.successMinMove = SuccessMinMove;
        }
        /** Where we start taking entries.
         */
        public int getEntryTimeStart() {
            return entryTimeStart;
        }
        /** Where we start taking entries.
         */
        public void setEntryTimeStart(int entryTimeStart) {
            this.entryTimeStart = entryTimeStart;
        }
        /** Where we stop taking entries.
         */
        public int getEntryTimeEnd() {
            return entryTimeEnd;
        }
        /** Where we stop taking entries.
         */
        public void setEntryTimeEnd(int entryTimeEnd) {
            this.entryTimeEnd = entryTimeEnd;
        }
        /** Method of determining when to give up on the stock ever making the required
         * move.
         */
        public TimeoutType getTimeoutType() {
            return timeoutType;
        }
        /** Method of determining when to give up on the stock ever making the required
         * move.
         */
        public void setTimeoutType(TimeoutType TimeoutType) {
            this.timeoutType = TimeoutType;
        }
        /** The number of minutes before the close of the market to timeout.
         */
        public int getBeforeCloseMinutes() {
            return beforeCloseMinutes;
        }
        /** The number of minutes before the close of the market to timeout.
         */
        public void setBeforeCloseMinutes(int beforeCloseMinutes) {
            this.beforeCloseMinutes = beforeCloseMinutes;
        }
        /** The number of minutes to wait after each entry before giving up.
         */
        public int getTimeoutMinutes() {
            return timeoutMinutes;
        }
        /** The number of minutes to wait after each entry before giving up.
         */
        public void setTimeoutMinutes(int timeoutMinutes) {
            this.timeoutMinutes = timeoutMinutes;
        }
        /** The number of days to wait when timeoutType is Open.
         */
        public int getAtOpenDays() {
            return atOpenDays;
        }
        /** The number of days to wait when timeoutType is Open.
         */
        public void setAtOpenDays(int atOpenDays) {
            this.atOpenDays = atOpenDays;
        }
        /** The number of days to wait when timeoutType is Close.
         */
        public int getAtCloseDays() {
            return atCloseDays;
        }
        /** The number of days to wait when timeoutType is Close.
         */
        public void setAtCloseDays(int atCloseDays) {
            this.atCloseDays = atCloseDays;
        }
        /**
         * The number of days to test.
         */
        public int getDaysOfTest() {
            return daysOfTest;
        }
        /**
         * The number of days to test.
         */
        public void setDaysOfTest(int daysOfTest) {
            this.daysOfTest = daysOfTest;
        }
        /**
         * The number of days to skip.
         */
        public int getSkipDays() {
            return skipDays;
        }
        /**
         * The number of days to skip.
         */
        public void setSkipDays(int skipDays) {
            this.skipDays = skipDays;
        }
        public Double getProfitTarget() {
            return profitTarget;
        }
        public void setProfitTarget(Double profitTarget) {
            this.profitTarget = profitTarget;
        }
        public Double getStopLoss() {
            return stopLoss;
        }
        public void setStopLoss(Double stopLoss) {
            this.stopLoss = stopLoss;
        }
        public boolean isStopLossWiggle() {
            return stopLossWiggle;
        }
        public void setStopLossWiggle(boolean stopLossWiggle) {
            this.stopLossWiggle = stopLossWiggle;
        }
        public String getEntryCondition() {
            return entryCondition;
        }
        public void setEntryCondition(String entryCondition) {
            this.entryCondition = entryCondition;
        }
        public ExitConditionType getExitConditionType() {
            return exitConditionType;
        }
        public void setExitConditionType(ExitConditionType exitConditionType) {
            this.exitConditionType = exitConditionType;
        }
        public double getExitConditionTrailingStop() {
            return exitConditionTrailingStop;
        }
        public void setExitConditionTrailingStop(double exitConditionTrailingStop) {
            this.exitConditionTrailingStop = exitConditionTrailingStop;
        }
        public String getExitConditionAlert() {
            return exitConditionAlert;
        }
        public void setExitConditionAlert(String exitConditionAlert) {
            this.exitConditionAlert = exitConditionAlert;
        }
        public SelectedLocation getLocation() {
            return location;
        }
        public void setLocation(SelectedLocation location) {
            this.location = location;
        }
        public boolean isRequestCsvFile() {
            return requestCsvFile;
        }
        public void setRequestCsvFile(boolean requestCsvFile) {
            this.requestCsvFile = requestCsvFile;
        }
        public OddsMakerColumnConfiguration getColumnConfig() {
            return columnConfig;
        }
        public void setColumnConfig(OddsMakerColumnConfiguration columnConfig) {
            this.columnConfig = columnConfig;
        }
    }

    /**
     * A static flag, so it applies to every manager. It is read at send time, so a change affects
     * only requests sent afterwards, including resends.
     */
    private static volatile boolean lotsOfResults = false;

    public static boolean isLotsOfResults() {
        return lotsOfResults;
    }

    public static void setLotsOfResults(boolean aLotsOfResults) {
        lotsOfResults = aLotsOfResults;
    }

    private final Object _mutex = new Object();
    /** Requests that are working, by window id. */
    private Map<String, OddsMakerImpl> _windows;
    private TalkWithServer _serverConnection;
    /**
     * True once a listen request has been sent on the current connection.
     */
    private boolean _channelIsOpen;

    private static class OddsMakerImpl implements OddsMaker {
        private Callbacks callbacks;
        /**
         * Moves NotStarted to Working to Done. It never goes back.
         */
        private OddsMakerDisposition oddsMakerDisposition = OddsMakerDisposition.NotStarted;

        @Override
        public void setCallbacks(Callbacks callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public OddsMakerDisposition getOddsMakerDisposition() {
            return oddsMakerDisposition;
        }

        private static long _lastId = 0L;
        private final String _id;
        private final OddsMakerManager _manager;
        private final OddsMakerRequest _request;
        private StringBuilder _csvData;
        private Element _unknownMessageTypeDebug;
        private String debugData;
        private String progressData;

        public OddsMakerImpl(OddsMakerRequest request, OddsMakerManager manager) {
            // The counter is static and shared by every manager. Locking on the class keeps ids
            // unique, for example OM1, OM2, and so on, and those ids key _windows and the server's
            // window_id.
            synchronized (OddsMakerImpl.class) {
                _lastId += 1L;
                _id = "OM" + Long.toString(_lastId);
            }
            _request = request;
            _manager = manager;
        }

        public void sendRequestNow() {
            List<Object> message = new ArrayList<>();
            message.add("command");
            message.add("oddsmaker_new_request");
            message.add("entry_condition");
            message.add(_request.getEntryCondition());
            message.add("success_direction");
            // Direction is sent as "+" or "-", and type as "%" or "$".
            message.add(_request.isSuccessDirectionUp() ? "+" : "-");
            message.add("success_type");
            message.add(_request.isSuccessTypePercent() ? "%" : "$");
            message.add("success_min_move");
            message.add(Double.valueOf(_request.getSuccessMinMove()));
            message.add("at_open_days");
            message.add(Integer.valueOf(_request.getAtOpenDays()));
            message.add("at_close_days");
            message.add(Integer.valueOf(_request.getAtCloseDays()));
            message.add("timeout_type");
            // Any timeout type not listed, meaning Close, is sent as "close".
            switch (_request.getTimeoutType()) {
                case FutureClose:
                    message.add("future_close");
                    break;
                case MinutesAfterEntry:
                    message.add("minutes");
                    break;
                case Open:
                    message.add("open");
                    break;
                default:
                    message.add("close");
                    break;
            }
            message.add("timeout_minutes");
            message.add(Integer.valueOf(_request.getTimeoutMinutes()));
            message.add("before_close_minutes");
            message.add(Integer.valueOf(_request.getBeforeCloseMinutes()));
            // The key is omitted, rather than sent empty, when the value is null.
            if (null != _request.getProfitTarget()) {
                message.add("profit_target");
                message.add(_request.getProfitTarget());
            }
            if (null != _request.getStopLoss()) {
                message.add("stop_loss");
                message.add(_request.getStopLoss());
            }
            message.add("stop_loss_wiggle");
            message.add(_request.isStopLossWiggle() ? "1" : "");
            message.add("exit_condition_type");
            // Stays empty for None and any unlisted type, so "exit_condition" is always sent,
            // possibly with an empty value.
            String exitConditionValue = "";
            switch (_request.getExitConditionType()) {
                case Alert:
                    message.add("manual");
                    // For an Alert exit the alert text is sent as it is, with no form wrapping.
                    exitConditionValue = _request.getExitConditionAlert();
                    break;
                case TrailingBars:
                case TrailingPercent:
                    // The trailing stop is sent as a form string naming the filter,
                    // e.g. TSPD for a percent stop on an upward test.
                    message.add("auto");
                    exitConditionValue = "TS";
                    // "P" marks TrailingPercent. Every other case reaching here is TrailingBars
                    // and gets "V".
                    if (_request.getExitConditionType() == ExitConditionType.TrailingPercent) {
                        exitConditionValue = exitConditionValue + "P";
                    } else {
                        exitConditionValue = exitConditionValue + 'V';
                    }
                    // The suffix is the opposite of the success direction: an upward test gets "D"
                    // and a downward test gets "U".
                    if (_request.isSuccessDirectionUp()) {
                        exitConditionValue = exitConditionValue + "D";
                    } else {
                        exitConditionValue = exitConditionValue + "U";
                    }
                    // Builds a form string from the filter name. For a percent stop on an upward
                    // test the name is "TSPD", giving "form=1&Sh_TSPD=on&QTSPD=" followed by the
                    // URL-encoded trailing stop. For a bars stop on a downward test it gives
                    // "form=1&Sh_TSVU=on&QTSVU=" followed by the value.
                    exitConditionValue = "form=1&Sh_" + exitConditionValue + "=on&Q" + exitConditionValue + "="
                            + URLEncoder.encode(ServerFormats.toString(_request.getExitConditionTrailingStop()));
                    break;
                case None:
                    message.add("none");
                    break;
                default:
                    break;
            }
            message.add("exit_condition");
            message.add(exitConditionValue);
            message.add("entry_time_start");
            message.add(Integer.valueOf(_request.getEntryTimeStart()));
            message.add("entry_time_end");
            message.add(Integer.valueOf(_request.getEntryTimeEnd()));
            message.add("days_of_test");
            message.add(Integer.valueOf(_request.getDaysOfTest()));
            message.add("days_to_skip");
            message.add(Integer.valueOf(_request.getSkipDays()));
            message.add("location");
            // Anything other than Canada is sent as "US".
            switch (_request.getLocation()) {
                case Canada:
                    message.add("Canada");
                    break;
                default:
                    message.add("US");
                    break;
            }
            message.add("xml_mode");
            message.add(_request.isXmlMode() ? "1" : "0");
            message.add("window_id");
            message.add(_id);
            message.add("return_csv_file");
            // The server is asked for "streaming" CSV or "0". No other CSV mode is sent.
            message.add(_request.isRequestCsvFile() ? "streaming" : "0");
            // Each send starts a fresh buffer. A resend after a reconnect drops any rows collected
            // from the earlier send. When no CSV is requested the buffer is null, so later csv_row
            // and csv_header messages are only logged.
            if (_request.isRequestCsvFile()) {
                _csvData = new StringBuilder();
            } else {
                _csvData = null;
            }
            if (OddsMakerManager.isLotsOfResults()) {
                message.add("lots_of_results");
                message.add("1");
            }
            // This listener only triggers a status callback. The actual data is routed through the
            // manager's listen channel.
            TalkWithServer.IResponseListener response = new TalkWithServer.IResponseListener() {
                @Override
                public void onResponse(byte[] body, Object clientId) {
                    OddsMakerImpl.this.response(body, clientId);
                }
            };
            // The listen channel has to exist before the request goes out, because results come
            // back on that channel rather than through this request's own listener.
            _manager.openChannel();
            _manager._serverConnection.sendMessage(TalkWithServer.createMessage(message.toArray()), response, false,
                    _manager._serverConnection);
        }

        /**
         * Runs under the manager mutex, so the status callback is made while holding the lock.
         */
        private void response(byte[] body, Object session) {
            synchronized (_manager._mutex) {
                // Ignore replies from an old connection or after we stopped working.
                if (session != _manager._serverConnection || oddsMakerDisposition != OddsMakerDisposition.Working) {
                    return;
                }
                // An unparsable reply is dropped without calling back.
                Element wholeMessage = XmlHelper.get(body);
                if (null == wholeMessage) {
                    return;
                }
                Callbacks callback = callbacks;
                if (null != callback) {
                    try {
                        callback.oddsMakerStatus(this);
                    } catch (RuntimeException ex) {
                        OddsMakerManager.logger.warn("Exception in callback", ex);
                    }
                }
            }
        }

        @Override
        public boolean canStart() {
            return oddsMakerDisposition == OddsMakerDisposition.NotStarted;
        }

        @Override
        public void start() {
            synchronized (_manager._mutex) {
                // Only checked when assertions are enabled. Otherwise a second start resends the
                // request under the same id.
                assert canStart();
                oddsMakerDisposition = OddsMakerDisposition.Working;
                // Registering before sending lets the listen channel route replies for this id as
                // soon as they arrive.
                _manager._windows.put(_id, this);
                // Without a connection the request is sent once one is made.
                if (null != _manager._serverConnection) {
                    sendRequestNow();
                }
            }
            // Called outside the lock so the callback can call back into this object without
            // holding the mutex.
            sendStateChanged();
        }

        @Override
        public void stop() {
            boolean wasWorking;
            synchronized (_manager._mutex) {
                // The state becomes Done even if the request never started, so canStart is false
                // from then on.
                wasWorking = oddsMakerDisposition == OddsMakerDisposition.Working;
                oddsMakerDisposition = OddsMakerDisposition.Done;
                // Only a working request is in _windows and known to the server, so only that case
                // is removed and cancelled.
                if (wasWorking) {
                    _manager._windows.remove(_id);
                }
            }
            if (wasWorking) {
                // Read into a local once, because a new connection may replace the field at any
                // time.
                TalkWithServer serverConnection = _manager._serverConnection;
                if (null != serverConnection) {
                    serverConnection.sendMessage(TalkWithServer.createMessage("command", "oddsmaker_cancel_request",
                            "window_id", _id));
                }
                sendStateChanged();
            }
        }

        private void sendStateChanged() {
            Callbacks callback = callbacks;
            if (null != callback) {
                try {
                    callback.oddsMakerStatus(this);
                } catch (RuntimeException ex) {
                    OddsMakerManager.logger.warn("Exception in callback.", ex);
                }
            }
        }

        /**
         * Called from the listen channel without the manager lock. Only the state and CSV buffer
         * changes below take the lock.
         */
        public void processServerMessage(Element message) {
            String type = XmlHelper.getStringAttribute(message, "TYPE", "");
            if (type.equals("progress")) {
                // Progress is only delivered in XML mode. Other progress messages are dropped.
                if (_request.isXmlMode()) {
                    Callbacks callback = callbacks;
                    if (null != callback) {
                        try {
                            // Passes the first MESSAGE child of the progress element.
                            callback.oddsMakerProgressXml(XmlHelper.findElement(message, "MESSAGE", 0), this);
                        } catch (RuntimeException ex) {
                            OddsMakerManager.logger.warn("Excpetion in callback.", ex);
                        }
                    }
                }
            } else if (type.equals("finished")) {
                boolean stateChanged;
                synchronized (_manager._mutex) {
                    // A finished message for a request that never started still marks it Done but
                    // does not notify.
                    stateChanged = oddsMakerDisposition != OddsMakerDisposition.NotStarted;
                    oddsMakerDisposition = OddsMakerDisposition.Done;
                    // After removal, further data for this id makes the manager send a cancel.
                    _manager._windows.remove(_id);
                }
                if (stateChanged) {
                    sendStateChanged();
                }
            } else if (type.equals("debug")) {
                OddsMakerManager.logger.info("Unexpect message from server:  OddsMaker Debug");
            } else if (type.equals("csv_list")) {
                // The text is still delivered even though this message is logged as unexpected.
                OddsMakerManager.logger.warn("Unexpected message from the server:  \"csv_list\"");
                Callbacks callback = callbacks;
                if (null != callback) {
                    try {
                        callback.oddsMakerCSV(XmlHelper.getText(message, ""), this);
                    } catch (RuntimeException ex) {
                        OddsMakerManager.logger.warn("Exception in callback.", ex);
                    }
                }
            } else if (type.equals("csv_row")) {
                // Rows are collected until the header arrives, then delivered together.
                synchronized (_manager._mutex) {
                    // Rows arriving after the header, or when no CSV was requested, find a null
                    // buffer and are only logged.
                    if (null == _csvData) {
                        OddsMakerManager.logger.warn("Unexpected message from the server:  \u201ccsv_row\u201d");
                    } else {
                        _csvData.append(message.getTextContent());
                    }
                }
            } else if (type.equals("csv_header")) {
                StringBuilder csvData;
                synchronized (_manager._mutex) {
                    // The buffer is taken and cleared under the lock. That way a second header
                    // finds null, and the callback runs without holding the lock.
                    csvData = _csvData;
                    _csvData = null;
                }
                if (null == csvData) {
                    OddsMakerManager.logger.warn("Unexpected message from the server:  \"csv_header\"");
                } else {
                    // The header text is placed before the rows collected so far. For example,
                    // header "a,b\n" and rows "1,2\n" give "a,b\n1,2\n".
                    String whole = message.getTextContent() + csvData.toString();
                    Callbacks callback = callbacks;
                    if (null != callback) {
                        try {
                            callback.oddsMakerCSV(whole, this);
                        } catch (RuntimeException ex) {
                            OddsMakerManager.logger.warn("Error in csv_header callback: ", ex);
                        }
                    }
                }
            } else if (type.equals("csv_location")) {
                Callbacks callback = callbacks;
                if (null != callback) {
                    try {
                        callback.oddsMakerCsvUrl(XmlHelper.getText(message, ""), this);
                    } catch (RuntimeException ex) {
                        OddsMakerManager.logger.warn("Exception in callback.", ex);
                    }
                }
            } else {
                // Only the most recent unknown message is kept. It is overwritten each time.
                _unknownMessageTypeDebug = message;
            }
        }

        public String getDebugData() {
            return debugData;
        }

        public String getProgressData() {
            return progressData;
        }
    }

    public OddsMaker getOddsMaker(OddsMakerRequest request) {
        return new OddsMakerImpl(request, this);
    }

    OddsMakerManager(ConnectionLifeCycle connectionLifeCycle) {
        _windows = new HashMap<>();
        connectionLifeCycle.addConnectionCallback(new ConnectionLifeCycle.ConnectionCallback() {
            @Override
            public void onConnection(ConnectionLifeCycle source, TalkWithServer serverConnection) {
                // A new connection needs a new listen channel, and every working request is resent.
                synchronized (OddsMakerManager.this._mutex) {
                    // Marks the channel closed so the next send opens a listen channel on the new
                    // connection.
                    OddsMakerManager.this._channelIsOpen = false;
                    OddsMakerManager.this._serverConnection = serverConnection;
                    // Resends every working request over the new connection, under the same ids,
                    // while holding the lock.
                    for (OddsMakerImpl oddsMaker : OddsMakerManager.this._windows.values()) {
                        oddsMaker.sendRequestNow();
                    }
                }
            }
        });
    }

    private void openChannel() {
        // Returns early so that at most one listen request is sent per connection. The flag is
        // reset only by a new connection.
        if (_channelIsOpen) {
            return;
        }
        _channelIsOpen = true;
        TalkWithServer.IResponseListener response = new TalkWithServer.IResponseListener() {
            @Override
            public void onResponse(byte[] body, Object clientId) {
                OddsMakerManager.this.response(body, clientId);
            }
        };
        // Unlike request sends, this passes true as the last argument and no session object.
        _serverConnection.sendMessage(TalkWithServer.createMessage("command", "oddsmaker_listen"), response, true);
    }

    int _deletedOddsMakerDataCount = 0;

    /** Routes each part of a message from the listen channel to the request it belongs to. */
    private void response(byte[] body, Object unused) {
        // Body that cannot be parsed is ignored.
        Element wholeMessage = XmlHelper.get(body);
        if (null == wholeMessage) {
            return;
        }
        // One reply may hold data for several requests. Each child is routed by its WINDOW
        // attribute.
        for (Element oddsMakerData : XmlHelper.getChildElements(wholeMessage)) {
            OddsMakerImpl window = null;
            String id;
            synchronized (_mutex) {
                // A child without WINDOW gets the id "", which matches no request, so a cancel is
                // sent for "".
                id = XmlHelper.getStringAttribute(oddsMakerData, "WINDOW", "");
                if (_windows.containsKey(id)) {
                    window = _windows.get(id);
                }
            }
            // The id may be unknown because the request was stopped, finished, or never started
            // here.
            if (null == window) {
                // The request is no longer wanted, so ask the server to cancel it.
                _deletedOddsMakerDataCount++;
                TalkWithServer serverConnection = _serverConnection;
                if (null != serverConnection) {
                    serverConnection.sendMessage(TalkWithServer.createMessage("command", "oddsmaker_cancel_request",
                            "window_id", id));
                }
                continue;
            }
            // Processed outside the lock.
            window.processServerMessage(oddsMakerData);
        }
    }

    /** Receives the results of an OddsMaker request.
     */
    public interface Callbacks {
        /** Progress reported as text.
         */
        void oddsMakerProgress(String progress, OddsMaker oddsMaker);
        /** Progress reported as XML.  Used when the request is in XML mode.
         */
        void oddsMakerProgressXml(Element progressXml, final OddsMaker oddsMaker);
        /** Called when the state of the request changes.
         */
        void oddsMakerStatus(OddsMaker oddsMaker);
        /** Delivers the CSV data for the test.
         **/
        void oddsMakerCSV(String it, OddsMaker oddsMaker);
        /** Delivers the location of the CSV file, as sent by the server.
         */
        void oddsMakerCsvUrl(String it, OddsMaker oddsMaker);
    }

    /** A single OddsMaker request.  It has its own callbacks and can be
     * started and stopped.
     */
    public interface OddsMaker {
        /** Register a set of callbacks that will be receiving the incoming
         * information.
         */
        public void setCallbacks(Callbacks callbacks);

        /** The current state of the request.
         */
        public OddsMakerDisposition getOddsMakerDisposition();
        /**
         * Returns true only if <code>start()</code> has not been called yet.
         */
        public boolean canStart();
        /**
         * Sends the request to the server.
         */
        public void start();
        /**
         * Cancels the request if it is still working.
         */
        public void stop();
    }

}
