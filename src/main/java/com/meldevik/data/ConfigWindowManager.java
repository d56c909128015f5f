package com.meldevik.data;

import com.meldevik.serverconnection.TalkWithServer;
import com.meldevik.util.XmlHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Collect information edit_config_new needs and remember it for fast reloading.
 * <p>
 * A minimal application of this class:
 * <code>
 * ConfigWindowManager x = new ConfigWindowManager();
 * x.loadFromServer(connectionMaster, configurationType, callback, "");
 * </code>
 * <p>
 * In any case of incomplete or invalid information from the server, the
 * ConfigWindowManager will retry the request.
 */
public class ConfigWindowManager {
    private static final Logger logger = Logger.getLogger(ConfigWindowManager.class.getName());

    /**
     * This value is shared by all instances and is read on every request, including retries.
     */
    private static String _configListName = "";

    /**
     * Get the which_samples value sent to the server.
     */
    public static String getConfigListName() {
        return _configListName;
    }

    public static void setConfigListName(String value) {
        _configListName = value;
    }
    
    /**
     * Represents one of the four possible actions that the user can select
     * from the Symbol List page.
     */
    public enum SymbolListDisposition {
        /**
         * Use all symbols; eliminate any symbol list reference.
         */
        ALL,
        /**
         * Use only the symbols in the lists.
         */
        ONLY_THESE,
        /**
         * Use only the symbols not in the lists, internally EntireUniverse=2
         */
        EXCLUDE_THESE,
        /**
         * Use just one symbol, internally EntireUniverse=3
         */
        SINGLE_SYMBOL,
    };

    /**
     * A strategy: filters, exchanges, symbol lists and columns.
     */
    public static class PrepairedStrategy {
    	private String _name = "";
        private String _windowName = "";
        private HashMap<Filter, String> _minFilters = new HashMap<Filter, String>();
        private HashMap<Filter, String> _maxFilters = new HashMap<Filter, String>();
        private java.util.Set<Exchange> _exchanges = new HashSet<Exchange>();
        private SymbolListDisposition _symbolListDisposition = SymbolListDisposition.ALL;
        private java.util.Set<SymbolList> _symbolLists = new HashSet<SymbolList>();
        private ArrayList<IDisplayColumn> _columns = new ArrayList<IDisplayColumn>();
        private String _singleSymbol = "";
        /**
         * This is the raw config string from the server.
         */
        private String _originalConfigString = "";
        private String _description = "";
        private String _icon = "";
        private Integer _age = null;
        private boolean _userMustModify;
        private int _userStrategyId = -1;

        /**
         * Set the _columns field.
         * This value is used in {@link #makeConfigString(StringBuilder) makeConfigString}.
         * @param columns the value to place in {@link #_columns _columns}.
         */
        public void setColumns(ArrayList<IDisplayColumn> columns) {
            this._columns = columns;
        }
        
        /**
         * Get the ordered list of columns.
         * @return An ordered list of columns.
         */
        public java.util.List<IDisplayColumn> getColumns() {
            return _columns;
        }

        /**
         * Description of the prepaired strategy.  The description may be empty.
         * @return The description.
         */
        public String getDescription() {
            return _description;
        }

        /**
         * Set the description.
         * @param description The new description.
         */
        public void setDescription(String description) {
            _description = description;
        }

        /**
         * The icon to use.  The icon name may be an empty string.
         * @return The icon name.
         */
        public String getIcon() {
            return _icon;
        }
        
        public Integer getAge() {
        	return _age;
        }
        
        public boolean getUserMustModify() {
        	return _userMustModify;
        }

        public int getUserStrategyId() {
            return _userStrategyId;
        }
        
        /**
         * Update the icon name.
         * @param icon The new icon name.
         */
        public void setIcon(String icon) {
            this._icon = icon;
        }

        /**
         * Filters selected to have a maximum value specified.
         * Entries with an empty value are left out of the config string.
         * 
         * @return The HashMap given to {@link #setMaxFilters setMaxFilters()}.
         */
        public HashMap<Filter, String> getMaxFilters() {
            return _maxFilters;
        }

        /**
         * Set the filters selected to have a maximum value specified.
         * @param maxFilters The keys are the filters and the values are
         * strings as the user would type them on the edit_config_new
         * form.  Often they really look like numbers, but there's
         * no requirement that they do.
         */
        public void setMaxFilters(HashMap<Filter, String> maxFilters) {
            this._maxFilters = maxFilters;
        }

        /**
         * Filters selected to have a minimum value specified.
         * Entries with an empty value are left out of the config string.
         * 
         * @return The HashMap given to {@link #setMinFilters setMinFilters()}.
         */
        public HashMap<Filter, String> getMinFilters() {
            return _minFilters;
        }

        /**
         * Set the filters selected to have a minimum value specified.
         * @param minFilters The keys are the filters and the values are
         * strings as the user would type them on the edit_config_new
         * form.  Often they really look like numbers, but there's
         * no requirement that they do.
         */
        public void setMinFilters(HashMap<Filter, String> minFilters) {
            this._minFilters = minFilters;
        }

        /**
         * @return the name of the alert or top list strategy.
         */
        public String getName() {
            return _name;
        }

        /**
         * Change the name.
         * @param name The new name.
         */
        public void setName(String name) {
            this._name = name;
        }

        /**
         * Get the raw config string we received from the server.
         * This field is not relevant, perhaps even counter-productive,
         * if any other getter in this class is used.
         * 
         * @return the raw config string we received from the server.
         */
        public String getOriginalConfigString() {
            return _originalConfigString;
        }

        /**
         * Remember an earlier, raw config string from the server.  Note that
         * we have no way to tell if the current state of this prepaired strategy
         * matches this config strings reliably.
         * 
         * @param originalConfigString
         */
        public void setOriginalConfigString(String originalConfigString) {
            this._originalConfigString = originalConfigString;
        }

        /**
         * @return the singleSymbol provided to {@link #setSingleSymbol setSingleSymbol()}.
         * This is the 'SingleSymbol' field which goes with 'EntireUniverse=3'.
         */
        public String getSingleSymbol() {
            return _singleSymbol;
        }

        /**
         * Set the singleSymbol config value.  The singleSymbol is a text string, and it
         * has no checks performed on it.
         * <p>
         * This singleSymbol is only used if the symbol list disposition is specifically set
         * for single symbol.  In other cases, the symbol list disposition, and other symbol
         * list properties get used.
         * @param singleSymbol The symbol.
         */
        public void setSingleSymbol(String singleSymbol) {
            this._singleSymbol = singleSymbol;
        }

        /**
         * @return the symbolsListDisposition provided to {@link #setSymbolListDisposition setSymbolListDisposition()}.
         */
        public SymbolListDisposition getSymbolListDisposition() {
            return _symbolListDisposition;
        }

        /**
         * Set the symbol list disposition.
         * 
         * @param symbolListDisposition Do not use null.
         */
        public void setSymbolListDisposition(SymbolListDisposition symbolListDisposition) {
            this._symbolListDisposition = symbolListDisposition;
        }

        /**
         * Get the symbol lists to use with {@link #setSymbolListDisposition setSymbolListDisposition()}.
         * 
         * @return the symbol list provided to {@link #setSymbolLists setSymbolLists()}.
         */
        public java.util.Set<SymbolList> getSymbolLists() {
            return _symbolLists;
        }

        /**
         * Provide a list of symbol lists.  These are only used with the
         * ONLY_THESE and EXCLUDE_THESE dispositions.
         * 
         * @param symbolLists Do not use null.
         */
        public void setSymbolLists(java.util.Set<SymbolList> symbolLists) {
            this._symbolLists = symbolLists;
        }

        /**
         * Get the window name.
         * @return The most recent window name; could be empty.
         */
        public String getWindowName() {
            return _windowName;
        }

        /**
         * Update the window name.
         * @param windowName Do not use null; use an empty string for no name.
         */
        public void setWindowName(String windowName) {
            this._windowName = windowName;
        }

        /**
         * Get the exchanges specified.
         * @return The exchanges value provided to {@link #setExchanges setExchanges()}.
         */
        public java.util.Set<Exchange> getExchanges() {
            return _exchanges;
        }

        /**
         * Provide a list of exchanges.
         * 
         * @param exchanges Do not use null.
         */
        public void setExchanges(java.util.Set<Exchange> exchanges) {
            this._exchanges = exchanges;
        }
        
        /**
         * Make a config string that would have produced this configuration.
         * @return A config string you might use to restore this prepaired strategy.
         * Filters with empty values are omitted.
         */
        public String makeConfigString() {
            // "form=1" comes first so every later field can start with '&'.
            StringBuilder result = new StringBuilder("form=1");
            makeConfigString(result);
            return result.toString();
        }

        public String getColumnConfig() {
            StringBuilder result = new StringBuilder();
            getColumnConfig(result);
            return result.toString();
        }

        private void getColumnConfig(StringBuilder result) {
            int index = 0;
            for (IDisplayColumn column : _columns) {
                // Null columns are skipped without using an index, so the show numbers stay
                // continuous.
                if (null != column) {
                    result.append("&show");
                    result.append(index);
                    index++;
                    result.append('=');
                    result.append(column.getInternalCode());
                }
            }
            // An extra "&showN=" with no value always follows the last column; for two columns the
            // output is "&show0=A&show1=B&show2=".
            result.append("&show");
            result.append(index);
            index++;
            result.append('=');
        }

        protected void makeConfigString(StringBuilder result) {
            java.util.Iterator<java.util.Map.Entry<Filter, String>> it = _minFilters.entrySet().iterator();
            while (it.hasNext()) {
                java.util.Map.Entry<Filter, String> pair = it.next();
                String value = pair.getValue();
                // Empty values are left out, so a filter with an empty value is treated the same
                // as one with no entry.
                if (!value.isEmpty()) {
                    result.append('&');
                    result.append(pair.getKey().getMinCode());
                    result.append('=');
                    // Filter values are appended without URL encoding, unlike the window name.
                    result.append(value);
                }
            }
            it = _maxFilters.entrySet().iterator();
            while (it.hasNext()) {
                java.util.Map.Entry<Filter, String> pair = it.next();
                String value = pair.getValue();
                if (!value.isEmpty()) {
                    result.append('&');
                    result.append(pair.getKey().getMaxCode());
                    result.append('=');
                    result.append(value);
                }
            }
            java.util.Iterator<Exchange> it2 = _exchanges.iterator();
            while (it2.hasNext()) {
                Exchange exchange = it2.next();
                result.append('&');
                result.append(exchange.getInternalCode());
                result.append("=on");
            }
            boolean needToSendSymbols = false;
            switch (_symbolListDisposition) {
                case ALL:
                    /*
                     * Leaving _singleSymbol and _symbolLists
                     * as is, but ignoring them.
                     */
                    needToSendSymbols = false;
                    break;
                case ONLY_THESE:
                    needToSendSymbols = true;
                    break;
                case EXCLUDE_THESE:
                    // ONLY_THESE writes no EntireUniverse field, just the list codes below;
                    // EXCLUDE_THESE adds "=2" in front of the same list codes.
                    result.append("&EntireUniverse=2");
                    needToSendSymbols = true;
                    break;
                case SINGLE_SYMBOL:
                    // SINGLE_SYMBOL sends the symbol and no list codes, even when _symbolLists is
                    // not empty.
                    result.append("&EntireUniverse=3");
                    needToSendSymbols = false;
                    result.append("&SingleSymbol=");
                    result.append(_singleSymbol);
                    break;
            }
            if (needToSendSymbols) {
                java.util.Iterator<SymbolList> symbolListIterator = _symbolLists.iterator();
                while (symbolListIterator.hasNext()) {
                    SymbolList symbolList = symbolListIterator.next();
                    result.append("&");
                    result.append(symbolList.getInternalCode());
                    result.append("=on");
                }
            }
            // An empty window name is not sent at all.
            if (!_windowName.isEmpty()) {
                result.append("&WN=");
                result.append(URLEncoder.encode(_windowName));
            }
            getColumnConfig(result);
            // col_ver always comes last, after the column list.
            result.append("&col_ver=1");
        }
        
        /**
         * Collections are copied so that editing the copy's sets and maps does not change the
         * source. The filter, exchange and column objects themselves are shared.
         */
        public PrepairedStrategy(PrepairedStrategy from) {
            this._name = from._name;
            this._windowName = from._windowName;
            this._minFilters = new HashMap<Filter, String>(from._minFilters);
            this._maxFilters = new HashMap<Filter, String>(from._maxFilters);
            this._exchanges = new HashSet<Exchange>(from._exchanges);
            this._symbolListDisposition = from._symbolListDisposition;
            this._symbolLists = new HashSet<SymbolList>(from._symbolLists);
            this._singleSymbol = from._singleSymbol;
            this._columns = new ArrayList<IDisplayColumn>(from._columns);
            this._originalConfigString = from._originalConfigString;
            this._description = from._description;
            this._icon = from._icon;
            this._age = from._age;
            // _userStrategyId is not copied, so a copy keeps the default of -1.
            this._userMustModify = from._userMustModify;
        }

        public PrepairedStrategy() {}
            
        protected PrepairedStrategy(Element node, ConfigWindowManager configurationWindowManager) {
        	_name = XmlHelper.getStringAttribute(node, "NAME", "");
        	_originalConfigString = XmlHelper.getStringAttribute(node, "SETTINGS", "");
            _icon = XmlHelper.getStringAttribute(node, "ICON", "");
            _age = XmlHelper.getIntegerAttribute(node, "AGE");
            _userMustModify = XmlHelper.getBooleanAttribute(node, "USER_MUST_MODIFY", false);
            _description = XmlHelper.getStringAttribute(node, "DESCRIPTION", "");
            Element configElement = XmlHelper.findElement(node, "CONFIG");
            _windowName = XmlHelper.getStringAttribute(configElement, "WINDOW_NAME", "");
            // A missing or non-numeric STRATEGY_ID gives -1, the same value used for "no user
            // strategy".
            String userStrategyId = XmlHelper.getStringAttribute(node, "STRATEGY_ID", "-1");
            try {
                this._userStrategyId = Integer.parseInt(userStrategyId);
            } catch (NumberFormatException e) {
                this._userStrategyId = -1;
            }
            Element filtersElement = XmlHelper.findElement(configElement, "WINDOW_SPECIFIC_FILTERS");
            if (filtersElement != null) {
                for (Element filterElement : XmlHelper.getChildElements(filtersElement)) { 
                    // WINDOW_SPECIFIC_FILTERS children are named by the long code, such as
                    // "MinPrice", so the prefix decides which map each value goes into.
                    FindFilterLongResults results = configurationWindowManager.findFilterLongCode(filterElement.getNodeName());
                    Filter filter = results.getFilter();
                    boolean max = results.isMax();
                    if (filter != null) {
                        String _value = XmlHelper.getStringAttribute(filterElement, "VALUE", "");
                        if (max) 
                            _maxFilters.put(filter, _value);
                        else
                            _minFilters.put(filter, _value);
                    }
                }
            }
            Element exchangesElement = XmlHelper.findElement(configElement, "EXCHANGES");
            if (exchangesElement != null) {
                for (Element exchangeElement : XmlHelper.getChildElements(exchangesElement)){
                    Exchange exchange = configurationWindowManager.findExchange(exchangeElement.getNodeName());
                    if (exchange != null) 
                        _exchanges.add(exchange);
                }
            }
            Element symbolListsElement = XmlHelper.findElement(configElement, "SYMBOL_LISTS");
            if (symbolListsElement != null) {
                boolean needToLoadSymbols = false;
                String mode = XmlHelper.getStringAttribute(symbolListsElement, "MODE", "");
                if ("single".equals(mode)) {
                    _singleSymbol = XmlHelper.getStringAttribute(symbolListsElement, "SYMBOL", "");
                    // Single mode with an empty SYMBOL is treated as ALL, since there is no symbol
                    // to use.
                    if (_singleSymbol.isEmpty())
                        _symbolListDisposition = SymbolListDisposition.ALL;
                    else
                        _symbolListDisposition = SymbolListDisposition.SINGLE_SYMBOL;
                } else if ("only".equals(mode)) {
                    _symbolListDisposition = SymbolListDisposition.ONLY_THESE;
                    needToLoadSymbols = true;
                } else if ("exclude".equals(mode)) {
                    _symbolListDisposition = SymbolListDisposition.EXCLUDE_THESE;
                    needToLoadSymbols = true;
                } else {
                    _symbolListDisposition = SymbolListDisposition.ALL;
                }
                // Lists are read only for the only and exclude modes; in other modes child
                // elements are ignored.
                if (needToLoadSymbols) {
                    for (Element symbolListElement : XmlHelper.getChildElements(symbolListsElement)){
                        SymbolList symbolList = configurationWindowManager.findSymbolList(symbolListElement.getNodeName());
                        if (symbolList != null) 
                            _symbolLists.add(symbolList);
                    }
                }
            }
            Element columnsElement = XmlHelper.findElement(configElement, "COLUMNS");
            if (columnsElement != null) {
                for (Element columnElement : XmlHelper.getChildElements(columnsElement)) {
                    // A column is looked up as a filter first and then as a display-only field;
                    // unknown BASE codes are dropped.
                    IDisplayColumn column = configurationWindowManager.findFilter(XmlHelper.getStringAttribute(columnElement, "BASE", ""));
                    if (column != null) {
                        _columns.add(column);
                    } else {
                        column = configurationWindowManager.findDisplayOnlyField(XmlHelper.getStringAttribute(columnElement, "BASE", ""));
                        if (column != null) {
                            _columns.add(column);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Adds collections of alerts and qualities to the PrepairedStrategy,
     * which you need if you know that you're making an alert configuration.
     */
    public static class AlertStrategy extends PrepairedStrategy {
        protected java.util.Set<Alert> _alerts = new HashSet<Alert>();
        protected HashMap<Alert, String> _alertQuality = new HashMap<Alert, String>();

        /**
         * Get the qualities associated with each alert.
         * <p>
         * If there's no quality selected, there is no entry in this HashMap.
         * @return The qualities used in this alert strategy.
         */
        public HashMap<Alert, String> getAlertQualities() {
            return _alertQuality;
        }

        /**
         * Get the alerts used in this strategy.
         * @return The alerts provied to {@link #setAlerts setAlerts()}.
         */
        public java.util.Set<Alert> getAlerts() {
            return _alerts;
        }
        
        /**
         * Set the alerts used.
         * @param alerts Do not use null; use an empty set.
         */
        public void setAlerts(java.util.Set<Alert> alerts) {
            this._alerts = alerts;
        }
        
        /**
         * Set the quality.
         * @param alert Which alert line to manipulate.  Not null.
         * @param quality The new quality string.  Do not use null.  If the new
         * quality string is empty, no entry will be in the hash map.
         */
        public void setQuality(Alert alert, String quality) {
            if (!quality.isEmpty()) {
                this._alertQuality.put(alert, quality);
            } else {
                this._alertQuality.remove(alert);
            }
        }
            
        public AlertStrategy() {}
            
        public AlertStrategy(PrepairedStrategy from) {
            super(from);
            // This cast assumes the source is an AlertStrategy. Passing a plain PrepairedStrategy
            // or a top list throws ClassCastException.
            AlertStrategy fromAlerts = (AlertStrategy)from;
            if (null != fromAlerts) {
                this._alerts = new HashSet<Alert>(fromAlerts._alerts);
                this._alertQuality = new HashMap<Alert, String>(fromAlerts._alertQuality);
            }
        }
            
        protected AlertStrategy(Element node, ConfigWindowManager configurationWindowManager) {
            super(node, configurationWindowManager);
            // Quality is stored only when not empty, which matches the rule that getAlertQualities
            // has no entry for an alert without a quality.
            Element alertsElement = XmlHelper.findElement(node, "CONFIG", "ALERT_TYPES");
            if (alertsElement != null) {
            	for (Element alertElement : XmlHelper.getChildElements(alertsElement)) {
            		Alert _alert = configurationWindowManager.findAlert(alertElement.getNodeName());
            		if (_alert != null) {
            			_alerts.add(_alert);
            			String quality = XmlHelper.getStringAttribute(alertElement, "QUALITY", "");
            			if (!quality.isEmpty()) 
                    		_alertQuality.put(_alert, quality);
            		}
            	}
            }
        }

        @Override
        protected void makeConfigString(StringBuilder result) {
            // Alert fields come before the common fields, which are written by
            // super.makeConfigString.
            java.util.Iterator<Alert> it = _alerts.iterator();
            while (it.hasNext()) {
                Alert alert = it.next();
                result.append("&Sh_");
                result.append(alert.getInternalCode());
                result.append("=on");
                // The quality goes with its alert, so a quality for an alert not in _alerts is
                // never written.
                if (_alertQuality.containsKey(alert)) {
                    String quality = _alertQuality.get(alert);
                    if (!quality.isEmpty()) {
                        result.append("&Q");
                        result.append(alert.getInternalCode());
                        result.append('=');
                        result.append(quality);
                    }
                }
            }
            super.makeConfigString(result);
        }
    }

    /**
     * Adds the parameters needed for top list.
     */
    public static class TopListStrategy extends PrepairedStrategy {
        private boolean _biggestOnTop = true;
        private boolean _history = false;
        private boolean _outsideMarketHours = false;
        private Date _time;
        private int _maxRecords = 100;
        private Filter _sortBy = null;
            
        /**
         * Are the rows sorted with biggest first?
         * In otherwords, are the rows sorted by one of the max values
         * instead of being sorted by one of the min values?
         * If there is no sort by column, this field is ignored.
         * @return The boolean provided to {@link #setBiggestOnTop setBiggestOnTop()}.
         */
        public boolean getBiggestOnTop() {
            return _biggestOnTop;
        }
            
        /**
         * Set this boolean to indicate sorting by biggest/max or by smallest/min.
         * If there is no sort by column, this field is ignored.
         * @param biggestOnTop true for big/max.  false for small/min.
         */
        public void setBiggestOnTop(boolean biggestOnTop) {
            this._biggestOnTop = biggestOnTop;
        }
            
        public boolean isHistory() {
            return _history;
        }
            
        public void setHistory(boolean history) {
            this._history = history;
        }
            
        public boolean isOutsideMarketHours() {
            return _outsideMarketHours;
        }
            
        public void setOutsideMarketHours(boolean outsideMarketHours) {
            this._outsideMarketHours = outsideMarketHours;
        }
            
        /**
         * Which column to used to sort the rows.
         * @return The filter provided to {@link #setSortBy setSortBy()}.
         */
        public Filter getSortBy() {
            return _sortBy;
        }
            
        /**
         * Set the column to sort by. Use null for no sort.
         * @param sortBy What column to use.
         */
        public void setSortBy(Filter sortBy) {
            this._sortBy = sortBy;
        }
            
        /**
         * Return the time of the Top List history list.
         * @return returns null if this is not a history list
         */
        public Date getTime() {
            return _time;
        }
            
        /**
         * Change the time for a history list.
         * @param time null is OK for no time specified
         */
        public void setTime(Date time) {
            this._time = time;
        }

        /**
         * Update the maximum number of records.
         * @param maxRecords The desired limit for the number of rows displayed.
         */
        public void setMaxRecords(int maxRecords) {
            this._maxRecords = maxRecords;
        }

        /**
         * Get the maximum number of records.
         * @return The value provided to {@link #setMaxRecords setMaxRecords}.  The default is 100.
         */
        public int getMaxRecords() {
            return _maxRecords;
        }

        public TopListStrategy() {}

        public TopListStrategy(PrepairedStrategy from) {
            super(from);
            // Top list fields are copied only from a TopListStrategy of exactly the same class.
            // Otherwise the defaults are kept: sort none, biggest on top, count 100.
            if (from.getClass().equals(this.getClass())) {
                // The class check above ensures this cast cannot fail.
                TopListStrategy fromTopList = (TopListStrategy)from;
                this._sortBy = fromTopList._sortBy;
                this._biggestOnTop = fromTopList._biggestOnTop;
                this._history = fromTopList._history;
                this._time = fromTopList._time;
                this._outsideMarketHours = fromTopList._outsideMarketHours;
                this._maxRecords = fromTopList._maxRecords;
            }
        }
        
        private static Long parseLong(String value, Long defaultValue) {
            Long result = defaultValue;
            if (value.length() > 0) {
                try {
                    result = Long.parseLong(value);
                } catch (NumberFormatException e) {
                    // Keep the default value.
                }
            }
            return result;
        }
            
        protected TopListStrategy(Element node, ConfigWindowManager configurationWindowManager) {
            super(node, configurationWindowManager);
            Element configElement = XmlHelper.findElement(node, "CONFIG");
            // An empty or unknown SORT gives a null sort filter; isMax then decides
            // biggest-on-top, which is false when SORT has no Max or Min prefix.
            FindFilterLongResults results = configurationWindowManager.findFilterLongCode(XmlHelper.getStringAttribute(configElement, "SORT", ""));
            _sortBy = results.getFilter();
            _biggestOnTop = results.isMax(); 
            _maxRecords = XmlHelper.getIntAttribute(configElement, "COUNT", 100); 
            Date historyTime = null;
            // HISTORY holds seconds since the epoch; an empty or non-numeric value means this is
            // not a history list.
            Long historySeconds = parseLong(XmlHelper.getStringAttribute(configElement, "HISTORY", ""), null);
            if (historySeconds != null) {
                // Seconds are converted to milliseconds for Date, using a long so large values do
                // not overflow: 1000 seconds gives 1000000 ms.
                long historyTimeMillis = 1000L * historySeconds;
                historyTime = new Date(historyTimeMillis);
            }
            _history = historyTime != null;
            // History and outside-market-hours are exclusive; OUTSIDE_MARKET_HOURS is read only
            // when there is no history time.
            if (_history) 
                _time = historyTime;
            else 
                _outsideMarketHours = "1".equals(XmlHelper.getStringAttribute(configElement, "OUTSIDE_MARKET_HOURS", ""));
        }

        @Override
        protected void makeConfigString(StringBuilder result) {
            if (null != _sortBy) {
                result.append("&sort=");
                // The sort code carries the direction: "Max" plus the code for biggest on top,
                // "Min" plus the code otherwise.
                result.append(_biggestOnTop ? _sortBy.getMaxCode() : _sortBy.getMinCode());
            }
            // History takes priority over outside market hours when both are set. _time must not
            // be null when _history is true.
            if (_history) {
                result.append("&hist=1&exact_time=");
                // The time is sent back in whole seconds, the unit parsed from HISTORY, so
                // milliseconds are dropped.
                result.append(_time.getTime() / 1000);
            } else if (_outsideMarketHours) {
                result.append("&omh=1");
            }
            result.append("&count=").append(Integer.toString(_maxRecords));
            super.makeConfigString(result);
        }
    }
    
    /**
     * Represent an available alert.
     */
    public static class Alert {
        private final String InternalCode;
        private final String Description;
        private final String FilterDescription;
        
        /**
         * @return Does this alert use the 'quality?'
         */
        public boolean hasFilter() {
            return FilterDescription != null;
        }
        
        /**
         * @return the 'Description' attribute provided to the constructor.
         */
        public String getDescription() {
            return Description;
        }
            
        /**
         * @return the FilterDescription attribute provided to the constructor, or
         * null if there was none.
         */
        public String getFilterDescription() {
            return FilterDescription;
        }
            
        /**
         * 
         * @return the 'InternalCode' attribute provided to the constructor.
         */
        public String getInternalCode() {
            return InternalCode;
        }
            
        protected Alert(String internalCode, String description, String filterDescription) {
            this.InternalCode = internalCode;
            this.Description = description;
            // This constructor treats "" as no quality, which matches the XML constructor's null
            // default, so hasFilter is false in both cases.
            if (!filterDescription.isEmpty()) 
                this.FilterDescription = filterDescription;
            else 
                this.FilterDescription = null;
        }
            
        protected Alert(Element node) {
            InternalCode = node.getNodeName();
            Description = XmlHelper.getStringAttribute(node, "DESCRIPTION", "");
            FilterDescription = XmlHelper.getStringAttribute(node, "QUALITY_NAME", null);
        }
            
        public boolean equals(Alert other) {
            if (other == null) return false;
            // Alerts are equal when their internal codes are equal. Description and quality name
            // are ignored, so sets and maps key on the code alone.
            return InternalCode.equals(other.InternalCode); 
        }
            
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Alert) 
                return equals((Alert)obj);
            return false;
        }
            
        @Override
        public int hashCode() {
            return InternalCode.hashCode();
        }
            
        /**
         * @return The simple debugging string, not really needed; just for convenience.
         */
        @Override
        public String toString() {
            StringBuilder result = new StringBuilder(InternalCode);
            result.append(":  '");
            result.append(Description);
            if (hasFilter()) {
                result.append("' ('");
                result.append(FilterDescription);
                result.append("')");
            } else {
                result.append('\'');
            }
            return result.toString();
        }
    }

    /**
     * Represent an available filter.  Also 'column' of top-list.
     */
    public static class Filter implements IDisplayColumn {
        private final String _internalCode;
        private final String _description;
        private final String _units;
        private final String _minCode;
        private final String _maxCode;

        /**
         * @return the internal code (also known as BASE).  In a way, you might be more
         * interested in {@link #getMinCode() _minCode} or {@link #getMaxCode() _maxCode}.
         */
        @Override
        final public String getInternalCode() {
            return _internalCode;
        }

        /**
         * @return The text displayed to the user.
         */
        @Override
        final public String getDescription() {
            return _description;
        }
        
        /**
         * @return the units of the value the user must provide.
         */
        final public String getUnits() {
            return _units;
        }
        
        /**
         * The exact name of the input fields, etc.
         * @return The provided short internal code, but with "Min" in front of it.
         */
        final public String getMinCode() {
            return _minCode;
        }
        
        /**
         * The exact name of the input fields, etc.
         * @return The provided short internal code, but with "Max" in front of it.
         */
        final public String getMaxCode() {
            return _maxCode;
        }
        
        protected Filter(String internalCode, String description, String units) {
            this._internalCode = internalCode;
            this._description = description;
            this._units = units;
            // The min and max codes are fixed at construction. findFilterLongCode relies on the
            // three-letter prefixes "Min" and "Max".
            this._minCode = "Min" + internalCode;
            this._maxCode = "Max" + internalCode;
        }
        
        Filter(Element node) {
            this._internalCode = XmlHelper.getStringAttribute(node, "BASE", "");
            this._description = XmlHelper.getStringAttribute(node, "DESCRIPTION", "");
            this._units = XmlHelper.getStringAttribute(node, "UNITS", "");
            this._minCode = "Min" + _internalCode;
            this._maxCode = "Max" + _internalCode;
        }

        public boolean equals(Filter other) {
            if (other == null) return false;
            // Equality and hashing use only the short internal code.
            return _internalCode.equals(other._internalCode); 
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Filter) 
                return equals((Filter)obj);
            return false;
        }
        
        @Override
        public int hashCode() {
            return _internalCode.hashCode();
        }
        
        /**
         * @return The simple debugging string, not really needed; just for convenience.
         */
        @Override
        public String toString() {
            StringBuilder result = new StringBuilder(_internalCode);
            result.append(":  '");
            result.append(_description);
            result.append("' ('");
            result.append(_units);
            result.append("')");
            return result.toString();
        }
    }
    
    /**
     * Represent an extra field that is only available to view.  It cannot be
     * filtered, so it has no min or max code.
     */
        
    public static class DisplayOnlyField implements IDisplayColumn {
        private final String _internalCode;
        private final String _description;

        /**
         * @return the internal code (also known as BASE).
         */
        @Override
        final public String getInternalCode() {
            return _internalCode;
        }

        /**
         * @return The text displayed to the user.
         */
        @Override
        final public String getDescription() {
            return _description;
        }
        
        public DisplayOnlyField(String internalCode, String description) {
            this._internalCode = internalCode;
            this._description = description;
        }
        
        protected DisplayOnlyField(Element node) {
            this._internalCode = XmlHelper.getStringAttribute(node, "BASE", "");
            this._description = XmlHelper.getStringAttribute(node, "DESCRIPTION", "");
        }

        /**
         * @return The simple debugging string, not really needed; just for convenience.
         */
        @Override
        public String toString() {
            StringBuilder result = new StringBuilder(_internalCode);
            result.append(":  '");
            result.append(_description);
            return result.toString();
        }
    }

    /**
     * Represent an available exchange.
     */
    public static class Exchange {
        private final String _internalCode;
        private final String _description;
        private final boolean _disabled;

        /**
         * @return the internal code.
         */
        final public String getInternalCode() {
            return _internalCode;
        }

        /**
         * @return The text displayed to the user.
         */
        final public String getDescription() {
            return _description;
        }
        
        /**
         * @return true if the server marked this exchange as disabled.
         */
        final public boolean getDisabled() {
            return _disabled;
        }
        
        protected Exchange(String internalCode, String description, boolean disabled) {
            this._internalCode = internalCode;
            this._description = description;
            this._disabled = disabled;
        }
        
        protected Exchange(Element node) {
            _internalCode = node.getNodeName();
            _description = XmlHelper.getStringAttribute(node, "DESCRIPTION", "");
            // Only the exact value "1" marks an exchange as disabled.
            _disabled = "1".equals(XmlHelper.getStringAttribute(node, "DISABLED", ""));
        }

        public boolean equals(Exchange other) {
            if (other == null) return false;
            return _internalCode.equals(other._internalCode); 
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Exchange) 
                return equals((Exchange)obj);
            return false;
        }
        
        @Override
        public int hashCode() {
            return _internalCode.hashCode();
        }
        
        /**
         * @return The simple debugging string, not really needed; just for convenience.
         */
        @Override
        public String toString() {
            StringBuilder result = new StringBuilder(_internalCode);
            result.append(":  '");
            result.append(_description);
            result.append('\'');
            if (_disabled) {
                result.append(" DISABLED");
            }
            return result.toString();
        }
    }
    
    public enum ConfigurationType {
        ALERTS, TOP_LIST
    }
    
    private ConfigurationType _configurationType;
    
    public ConfigurationType getConfigurationType() {
        return _configurationType;
    }

    /**
     * Represent a symbol list, in detail.
     * <p>
     * The {@link #getInternalCode() internal code} has the form
     * 'SL_owner_listId'.  Lists owned by the user have owner 0.
     */
    public static class SymbolList {
        private final String _internalCode;
        private String _description;
        /**
         * The list id of a list owned by the user, or -1 otherwise.
         */
        private final int _userListId;

        /**
         * Get the 'textual' description of the symbol list.
         * <p>
         * Let's just be clear: the internal code is what really identifies a
         * symbol list.  The description might not be unique.  The description
         * might be empty.
         * 
         * @return The description.
         */
        public String getDescription() {
            return _description;
        }

        /**
         * Provide a new description.
         * @param newDescription Do not use null.  In OK to pass an empty string.
         */
        protected void setDescription(String newDescription) {
            this._description = newDescription;
        }
        
        /**
         * Get the internal code for this symbol list.
         * <p>
         * Let's just be clear: The {@link #getInternalCode() internal code} is what
         * really identifies the symbol list.  The {@link #getDescription() description}
         * might not be unique compared to other symbol lists.
         */
        public String getInternalCode() {
            return _internalCode;
        }

        /**
         * The list id, if this list is owned by the user.
         * @return The list id for a list owned by the user, and
         * -1 otherwise.
         */
        public int getUserListId() {
            return _userListId;
        }
        
        public SymbolList(String name, int listId, int owner) {
            // These assertions run only when assertions are enabled; otherwise any values are
            // accepted.
            assert listId > 0 && owner >= 0;
            // This builds the same form the XML constructor parses, so a list made here can be
            // matched against server lists by internal code.
            this._internalCode = "SL_" + owner + "_" + listId;
            _description = name;
            // Lists with owner 0 belong to the user and keep their id; all others report -1.
            if (owner == 0) {
                _userListId = listId;
            } else {
                _userListId = -1;
            }
        }
        
        public SymbolList(String name, int listId) {
            this(name, listId, 0);
        }
        
        protected SymbolList(Element node) {
            _internalCode = node.getNodeName();
            _description = XmlHelper.getStringAttribute(node, "NAME", "");
            // The search starts after "SL_", so the underscore found is the one between owner and
            // id: "SL_0_42" gives owner 0 and list id 42, while "SL_7_42" gives -1.
            int indexUnderscoreSeparator = _internalCode.indexOf('_', "SL_".length());
            // A code without a second underscore, or not in SL_ form at all, gets a user list id
            // of -1.
            if (indexUnderscoreSeparator > 0) {
                int userId;
                try {
                    userId = Integer.parseInt(_internalCode.substring("SL_".length(), indexUnderscoreSeparator));
                } catch (NumberFormatException e) {
                    userId = -1;
                } catch (IndexOutOfBoundsException e) {
                    logger.warn("Unexpected.", e);
                    userId = -1;
                }
                // Only owner 0 means the list belongs to the user, so only then is the id after
                // the second underscore parsed.
                if (userId == 0) {
                    int temp;
                    try {
                        temp = Integer.parseInt(_internalCode.substring(indexUnderscoreSeparator + 1));
                    } catch (NumberFormatException e) {
                        temp = -1;
                    } catch (IndexOutOfBoundsException e) {
                        logger.warn("Unexpected.", e);
                        temp = -1;
                    }
                    _userListId = temp;
                } else {
                    _userListId = -1;
                }
            } else {
                _userListId = -1;
            }
        }

        public boolean equals(SymbolList other) {
            if (other == null) return false;
            return _internalCode.equals(other._internalCode); 
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof SymbolList) 
                return equals((SymbolList)obj);
            return false;
        }
        
        @Override
        public int hashCode() {
            return _internalCode.hashCode();
        }
        
        /**
         * @return The simple debugging string, not really needed; just for convenience.
         */
        @Override
        public String toString() {
            return _internalCode + ":  '" + _description + "' (UserListId: " + Integer.toString(_userListId) + ')';
        }
    }
    
    /**
     * Represents one node in the tree of strategies and folders.
     */
    public static interface StrategyElement {
        /**
         * @return true for a folder, false for a strategy.
         */
        public boolean isFolder();
        public String getName();
        public String getDescription();
        /**
         * @return Name of an icon, or "" not null
         */
        public String getIcon();

        /**
         * @return The user strategy id, or -1 if there is none.
         */
        public int getUserStrategyId();

        /**
         * Only leaf (strategy) nodes have this.  All others return null.
         * @return The PrepairedStrategy or null.
         */
        public PrepairedStrategy getPrepairedStrategy();
        /**
         * This is the {@link #getPrepairedStrategy PrepairedStrategy}
         * if it is an alert strategy.
         * @return The AlertStrategy or null.
         */
        public AlertStrategy getAlertStrategy();
        /**
         * This is the {@link #getPrepairedStrategy PrepairedStrategy}
         * if it is a top list strategy.
         * @return The TopListStrategy or null.
         */
        public TopListStrategy getTopListStrategy();
        /**
         * Only folder (intermediate) nodes have this.  All others return null.
         * @return The children of the current node or null.
         */
        public java.util.List<StrategyElement> getChildren();
    }
    
    /**
     * Our implementation of the StrategyElement interface for the special case
     * of a strategy (as opposed to a folder).
     */
    private static class PrepairedStrategyElement implements StrategyElement {
        private final PrepairedStrategy _prepairedStrategy;
        
        public boolean isFolder() {return false;}
        
        public String getName() {return _prepairedStrategy.getName();}
        public String getDescription() {return _prepairedStrategy.getDescription();}
        public String getIcon() {return _prepairedStrategy.getIcon();}
        public int getUserStrategyId() {return _prepairedStrategy.getUserStrategyId();}
        
        public AlertStrategy getAlertStrategy() {
            if (_prepairedStrategy instanceof AlertStrategy)  
                return (AlertStrategy)_prepairedStrategy;
            return null;
        }
        
        public TopListStrategy getTopListStrategy() {
            if (_prepairedStrategy instanceof TopListStrategy) 
                return (TopListStrategy)_prepairedStrategy;
            return null;
        }
        
        public PrepairedStrategy getPrepairedStrategy() {
            return _prepairedStrategy;
        }
        
        public java.util.List<StrategyElement> getChildren() {return null;}
        
        public PrepairedStrategyElement(PrepairedStrategy prepairedStrategy) {
            this._prepairedStrategy = prepairedStrategy;
        }
    }
    
    /**
     * Our implementation of the StrategyElement interface for the special case
     * of a folder (as opposed to a strategy).
     */
    private static class FolderElement implements StrategyElement {
        private final String _name;
        private final String _description;
        private final List<StrategyElement> _children;
        
        public boolean isFolder() { return true; }
        
        public String getName() { return _name; }
        public String getDescription() { return _description; }
        /**
         * Folders always use the icon name "folder" and never have a user strategy id.
         */
        public String getIcon() { return "folder"; }
        public int getUserStrategyId() { return -1; }
        
        public PrepairedStrategy getPrepairedStrategy() { return null; }
        public AlertStrategy getAlertStrategy() { return null; }
        public TopListStrategy getTopListStrategy() { return null; }
        public List<StrategyElement> getChildren() { return _children; }
        
        public FolderElement(Element element, ConfigWindowManager configurationWindowManager) {
            _name = XmlHelper.getStringAttribute(element, "NAME", "");
            _description = XmlHelper.getStringAttribute(element, "DESCRIPTION", "");
            List<StrategyElement> children = new ArrayList<StrategyElement>();
            // The attribute reads above run before this null check.
            if (element != null) {
                for (Element child : XmlHelper.getChildElements(element)) {
                    StrategyElement strategyChild = configurationWindowManager.getStrategyElement(child);
                    if (strategyChild != null) 
                        children.add(strategyChild);
                }
            }
            _children = children;
        }
    }
    
    /**
     * Interface for the optional callback when ConfigWindowManager gets loaded.
     */
    public interface IConfigWindowManagerCallback {
        void onLoaded(ConfigWindowManager configWindowManager);
    }

    private HashMap<String, Alert> _alertsById = new HashMap<String, Alert>();
    private HashMap<String, Filter> _filtersById = new HashMap<String, Filter>();
    private HashMap<String, DisplayOnlyField> _displayOnlyFieldsById = new HashMap<String, DisplayOnlyField>();
    private HashMap<String, Exchange> _exchangesById = new HashMap<String, Exchange>();
    private HashMap<String, SymbolList> _symbolListsById = new HashMap<String, SymbolList>();
    /**
     * The input to the last call to loadFromServer.
     */
    private String _currentSettingsString;
    /**
     * Who to tell when we get a complete, successful response.
     */
    private IConfigWindowManagerCallback _callback;
    /**
     * Has loadFromServer ever been called?
     */
    private boolean _loadRequested;
    /**
     * Who to ask for data.
     */
    private ConnectionMaster _connectionMaster;
    /**
     * Do we have good data?
     */
    private boolean _loaded;
    /**
     * OK to disconnect and stop retrying.
     */
    private boolean _abandoned;
    
    /**
     * These point to the most recent instance of each type that loaded a strategy tree.
     */
    private static ConfigWindowManager recentAlertConfig;
    private static ConfigWindowManager recentTopListConfig;

    /**
     * The settings passed to loadFromServer.
     */
    public String getCurrentSettingsString() {
        return this._currentSettingsString;
    }
    
    /**
     * Make this ready to use.  Use only once per instance.
     * <p>
     * It's only safe to use the getters from the provided callback.  Or, later, 
     * once the provided callback has been called.
     * 
     * @param connectionMaster Used to send the request to the server.
     * @param configurationType Alerts or top list.
     * @param callback To be alerted when the call succeeds.
     * The callback may be null.
     * @param currentSettings The settings to pass into edit_config_new, most
     * notably to select a default strategy.  Do not use null; use an empty string
     * for new.
     */
    public void loadFromServer(ConnectionMaster connectionMaster, ConfigurationType configurationType, IConfigWindowManagerCallback callback, String currentSettings) {
        // The synchronized check-and-set lets only one loadFromServer call proceed per instance
        // when assertions are enabled. The fields below are set outside the lock.
        synchronized (this) {
            assert(_loadRequested == false);
            _loadRequested = true;
        }
        this._connectionMaster = connectionMaster;
        this._configurationType = configurationType;
        this._callback = callback;
        this._currentSettingsString = currentSettings;
        // Every retry reuses the settings stored here, so retries always send the same request.
        loadFromServerImpl();
    }
    
    /**
     * Have we received a complete response yet.
     * @return true iff we have good data.
     */
    public boolean isLoaded() {
        return this._loaded;
    }
    
    /**
     * Stop retrying and stop calling the callback.
     */
    public void abandon() {
        this._abandoned = true;
    }

    /**
     * Send the request.  Callers should use loadFromServer once.
     */
    private void loadFromServerImpl() {
        Map<String, byte[]> msg;
        // Alerts and top lists use different server commands and different parameter names for the
        // current settings ("config" versus "settings").
        if (this._configurationType == ConfigurationType.ALERTS) {
            msg = TalkWithServer.createMessage("command", "edit_config_new", 
                    "which_samples", _configListName,
                    "config", this._currentSettingsString, 
                    "disabled_supported", "1",
                    "paired_filters", "1");
        } else {
            msg = TalkWithServer.createMessage("command", "edit_top_list_config", 
                    "which_samples", _configListName,
                    "settings", this._currentSettingsString);
        }
        TalkWithServer.IResponseListener response = new TalkWithServer.IResponseListener() {
            @Override
            public void onResponse(byte[] body, Object clientId) {
                // A null body means no response data arrived; it is handled as a failure, which
                // leads to a retry.
                if (body != null) 
                    response(true, body);
                else 
                    response(false, null);
            }
        };
        _connectionMaster.getSendManager().sendMessage(msg, response);
    }
    
    /**
     * The server responded to our request.  The response may be unusable, in
     * which case we ask again.
     * @param success false indicates that we did not receive a body.
     * @param body the response data.
     */
    private void response(boolean success, byte[] body) {
        // On success the flag is reset to false and becomes true only after the whole document has
        // been parsed. Any exception or missing document therefore leads to a retry.
        if (success) {
            success = false;
            Element doc;
            try {
                doc = XmlHelper.get(body);
                if (doc != null) {
                    java.util.Set<String> categories = new HashSet<String>();
                	java.util.Set<String> categoriesAlerts = new HashSet<String>();
                	java.util.Set<String> categoriesFilters = new HashSet<String>();
                	java.util.Set<String> categoriesColumns = new HashSet<String>();
                    // The search index is replaced, not cleared, so a search running at the same
                    // time keeps using the old map.
                    _searchTargets = new HashMap<Object, String[]>();
	                // The lookup maps are cleared and refilled, but the ordered lists are built
	                // fresh and swapped in only when complete. Code holding an old list sees no
	                // partial update.
	                _alertsById.clear();
	                ArrayList<Alert> alertsInOrder = new ArrayList<Alert>();
	                Element section = XmlHelper.findElement(doc, "CONFIG", "ALERT_TYPES");
	                if (section != null) {
	                	for (Element alertElement : XmlHelper.getChildElements(section)) {
	                		Alert alert = new Alert(alertElement);
	                		alertsInOrder.add(alert);
	                        // The last entry wins when two alerts share an internal code, while
	                        // the ordered list keeps both.
	                        _alertsById.put(alert.InternalCode, alert);
	                        String flip = XmlHelper.getStringAttribute(alertElement, "FLIP", null);
	                        if (null != flip) {
	                            // The flip tables are added to but never cleared, so entries from
	                            // an earlier response stay until replaced.
	                            this._alertFlip.put(alert, flip);
	                        }
	                        String keywords = XmlHelper.getStringAttribute(alertElement, "KEYWORDS", null);
	                        // Null descriptions and keywords are skipped by breakSearchStrings, so
	                        // a missing QUALITY_NAME or KEYWORDS does not fail the parse.
	                        String[] searchWords = breakSearchStrings(new String[]{alert.Description, alert.FilterDescription, keywords});
	                        addCategories(searchWords, categories);
	                    	addCategories(searchWords, categoriesAlerts);
	                        _searchTargets.put(alert, searchWords);
	                	}
	                }
	                _alertsInOrder = alertsInOrder;
	                _filtersById.clear();
	                ArrayList<Filter> filtersInOrder = new ArrayList<Filter>();
	                section = XmlHelper.findElement(doc, "CONFIG", "WINDOW_SPECIFIC_FILTERS");
	                if (section != null) {
	                	for (Element filterElement : XmlHelper.getChildElements(section)) {
		                	Filter filter = new Filter(filterElement);
		                	filtersInOrder.add(filter);
	                        _filtersById.put(filter.getInternalCode(), filter);
	                        String flip = XmlHelper.getStringAttribute(filterElement, "FLIP", null);
	                        if (null != flip) {
	                            this._filterFlip.put(filter, flip);
	                        }
	                        String keywords = XmlHelper.getStringAttribute(filterElement, "KEYWORDS", null);
	                        String[] searchWords = breakSearchStrings(new String[]{filter.getDescription(), filter.getUnits(), keywords});
	                        addCategories(searchWords, categories);
	                    	addCategories(searchWords, categoriesFilters);
	                    	// Filters count as both filter and column categories, because a filter
	                    	// can also be shown as a top list column.
	                    	addCategories(searchWords, categoriesColumns);
                            _searchTargets.put(filter, searchWords);
	                    }
	                }
	                _filtersInOrder = filtersInOrder;
	                ArrayList<DisplayOnlyField> displayOnlyFieldsInOrder = new ArrayList<DisplayOnlyField>();
	                section = XmlHelper.findElement(doc, "CONFIG", "DISPLAY_ONLY_FIELDS");
	                if (section != null) {
	                	for (Element displayOnlyFieldElement : XmlHelper.getChildElements(section)) {
	                		DisplayOnlyField displayOnlyField = new DisplayOnlyField(displayOnlyFieldElement);
	                		displayOnlyFieldsInOrder.add(displayOnlyField);
	                        // Unlike the other maps, this one is not cleared before it is
	                        // refilled.
	                        _displayOnlyFieldsById.put(displayOnlyField.getInternalCode(), displayOnlyField);
	                        String keywords = XmlHelper.getStringAttribute(displayOnlyFieldElement, "KEYWORDS", null);
	                        String[] searchWords = breakSearchStrings(new String[]{displayOnlyField.getDescription(), keywords});
	                        addCategories(searchWords, categories);
	                    	addCategories(searchWords, categoriesColumns);
                            _searchTargets.put(displayOnlyField, searchWords);
	                    }
	                }
	                _displayOnlyFieldsInOrder = displayOnlyFieldsInOrder;
                    // These two category words are removed from every category list shown to the
                    // user. Items still carry them in their search words, so a search can still
                    // match on them.
                    categories.remove("\u00abALERT\u00bb");
	                categories.remove("\u00abFILTER\u00bb");
	                _categories = categories.toArray(new String[categories.size()]);
                    categoriesAlerts.remove("\u00abALERT\u00bb");
	                categoriesAlerts.remove("\u00abFILTER\u00bb");
	                _categoriesAlerts = categoriesAlerts.toArray(new String[categoriesAlerts.size()]);
                    categoriesFilters.remove("\u00abALERT\u00bb");
	                categoriesFilters.remove("\u00abFILTER\u00bb");
	                _categoriesFilters = categoriesFilters.toArray(new String[categoriesFilters.size()]);
                    categoriesColumns.remove("\u00abALERT\u00bb");
	                categoriesColumns.remove("\u00abFILTER\u00bb");
	                _categoriesColumns = categoriesColumns.toArray(new String[categoriesColumns.size()]);
	                // The three typed category lists are sorted for display; _categories keeps the
	                // set's iteration order.
	                java.util.Arrays.sort(_categoriesAlerts);
                    java.util.Arrays.sort(_categoriesFilters);
                    java.util.Arrays.sort(_categoriesColumns);
	                _exchangesById.clear();
	                ArrayList<Exchange> exchangesInOrder = new ArrayList<Exchange>();
	                section = XmlHelper.findElement(doc, "CONFIG", "EXCHANGES");
	                if (section != null) {
	                	for (Element exchangeElement : XmlHelper.getChildElements(section)) {
	                		Exchange exchange = new Exchange(exchangeElement);
	                		exchangesInOrder.add(exchange);
	                        _exchangesById.put(exchange.getInternalCode(), exchange);
	                    }
	                }
	                _exchangesInOrder = exchangesInOrder;
	                _symbolListsById.clear();
	                ArrayList<SymbolList> symbolListsInOrder = new ArrayList<SymbolList>();
	                section = XmlHelper.findElement(doc, "CONFIG", "SYMBOL_LISTS");
	                if (section != null) {
	                	for (Element symbolListElement : XmlHelper.getChildElements(section)) {
	                		SymbolList symbolList = new SymbolList(symbolListElement);
	                		symbolListsInOrder.add(symbolList);
	                		_symbolListsById.put(symbolList.getInternalCode(), symbolList);
	                	}
	                }
	                _symbolListsInOrder = symbolListsInOrder;
	                // An empty strategy of the right type is the default; getStrategyElement
	                // replaces it when a STRATEGY is marked CURRENT="1".
	                if (_configurationType == ConfigurationType.ALERTS) {
	                    _currentSettings = new AlertStrategy();
	                } else {
	                    _currentSettings = new TopListStrategy();
	                }
	                // Strategies are built last because their constructors look up alerts,
	                // filters, exchanges and symbol lists in the maps filled above. An unknown
	                // code is simply dropped.
	                _strategyTree = getStrategyElement(XmlHelper.findElement(doc, "STRATEGIES"));
	                success = true;
                }
            } catch (Exception ex) {
                logger.warn("Unexpected", ex);
            }
        }
        // Once abandoned, neither success nor failure is acted on: no retry is sent and the
        // callback is not called.
        if (_abandoned) return;
        if (success) {
            _loaded = true;
        	updateGlobals();
            if (_callback != null) 
                try {
                    _callback.onLoaded(this);
                } catch (Exception e) {
                    logger.warn("Exception in callback", e);
                }
        } else {
            // We failed.  Try again.
            loadFromServerImpl();
        }
    }
    
    private void updateGlobals() {
    	// Only a load that produced a strategy tree replaces the shared recent instance.
    	if (null != this._strategyTree) {
	    	switch (this._configurationType) {
	    	case ALERTS:
	    		recentAlertConfig = this;
	    		break;
	    	case TOP_LIST:
	    		recentTopListConfig = this;
	    		break;
	    	}
    	}
    }
    
    public static ConfigWindowManager getRecentAlertConfig() {
    	return recentAlertConfig;
    }
    
    public static ConfigWindowManager getRecentTopListConfig() {
    	return recentTopListConfig;    	
    }
    
    private StrategyElement getStrategyElement(Element xmlElement) {
    	if (xmlElement == null)
    		return null;
    	// "STRATEGIES" is the root, and it is treated as a folder so the whole tree has one root
    	// node.
    	if ("FOLDER".equals(xmlElement.getNodeName()) || "STRATEGIES".equals(xmlElement.getNodeName())) {
    		return new FolderElement(xmlElement, this);
    	} else if ("STRATEGY".equals(xmlElement.getNodeName())) {
    		PrepairedStrategy strategy;
    		if (this._configurationType == ConfigurationType.TOP_LIST) {
    			strategy = new TopListStrategy(xmlElement, this);
    		} else {
    			strategy = new AlertStrategy(xmlElement, this);
    		}
    		PrepairedStrategyElement strategyElement = new PrepairedStrategyElement(strategy);
    		// When several strategies are marked current, the last one reached in document order
    		// wins.
    		if ("1".equals(XmlHelper.getStringAttribute(xmlElement, "CURRENT", "")))
    			this._currentSettings = strategy;
    		return strategyElement;
    	} else 
    		return null;
    }

    private StrategyElement _strategyTree;
    
    public StrategyElement getStrategyTree() {
    	return _strategyTree;
    }
    
    private ArrayList<Alert> _alertsInOrder;
    private ArrayList<Filter> _filtersInOrder;
    private ArrayList<DisplayOnlyField> _displayOnlyFieldsInOrder;
    private ArrayList<Exchange> _exchangesInOrder;
    private ArrayList<SymbolList> _symbolListsInOrder;
    
    public java.util.List<Alert> getAlertsInOrder() {
        return _alertsInOrder;
    }
    
    /**
     * Look for an alert by its identification.
     * @param internalCode the alert's internal code.
     * Unknown codes simply do not find a match.
     * @return the alert or null.  
     */
    public Alert findAlert(String internalCode) {
        Alert result = null;
        // An absent code gives null.
        if (_alertsById.containsKey(internalCode)) 
            result = _alertsById.get(internalCode);
        return result;
    }

    /**
     * Get the filters as a single list.
     * @return An ordered list of filters.
     */
    public java.util.List<Filter> getFiltersInOrder() {
        return _filtersInOrder;
    }
    
    /**
     * Get the display only fields as a single list.
     * @return An ordered list of display only fields.
     */
    public java.util.List<DisplayOnlyField> getDisplayOnlyFieldsInOrder() {
        return _displayOnlyFieldsInOrder;
    }
    
    /**
     * Look for a filter by its identification.
     * Do not use the 'long' code.  
     * @param shortInternalCode a filter's internal code.
     * Unknown codes simply do not find a match.
     * @return the filter or null.  
     */
    public Filter findFilter(String shortInternalCode) {
        Filter result = null;
        if (_filtersById.containsKey(shortInternalCode)) 
            result = _filtersById.get(shortInternalCode);
        return result;
    }

    public DisplayOnlyField findDisplayOnlyField(String code) {
        DisplayOnlyField result = null;
        if (_displayOnlyFieldsById.containsKey(code))
            result = _displayOnlyFieldsById.get(code);
        return result;
    }
    
    private static class FindFilterLongResults {
    	private Filter filter;
    	private boolean max;
    	
    	public Filter getFilter() {
    		return filter;
    	}
    	
    	public void setFilter(Filter filter) {
    		this.filter = filter;
    	}
    		
    	public boolean isMax() {
    		return max;
    	}
    		
    	public void setMax(boolean max) {
    		this.max = max;
    	}
    		
    }
    
    /**
     * Look for a filter by its 'long' identification ("Min" or "Max" followed
     * by the internal code).
     */
    private FindFilterLongResults findFilterLongCode(String longInternalCode) {
        FindFilterLongResults results = new FindFilterLongResults();
        results.setMax(false);
        // "Max" is tested before "Min", and the filter lookup is case sensitive, so "maxPrice" or
        // "MINPrice" fall to the no-prefix branch.
        if (longInternalCode.startsWith("Max")) {
        	results.setMax(true);
        } else if (longInternalCode.startsWith("Min")) {
        } else {
        	// A code with neither prefix returns a result whose filter is null and max is false;
        	// callers check the filter for null before using the result.
        	return results;
        }
        // The first three characters are "Min" or "Max" in every case that reaches here, so
        // substring(3) leaves the short code; for example "MaxPrice" looks up "Price" with max set
        // to true.
        results.setFilter(findFilter(longInternalCode.substring(3)));
        // The filter is null if the code is unknown.
        return results;
    }
    
    /**
     * Get the exchanges as a single list.
     * @return An ordered list of exchanges.
     */
    public java.util.List<Exchange> getExchangesInOrder() {
        return _exchangesInOrder;
    }
    
    /**
     * Look for an exchange by its identification.
     * @param internalCode the exchanges's internal code.
     * Unknown codes simply do not find a match.
     * @return the exchange or null.
     */
    public Exchange findExchange(String internalCode) {
        Exchange result = null;
        if (_exchangesById.containsKey(internalCode)) 
            result = _exchangesById.get(internalCode);
        return result;
    }
    
    /**
     * Get the symbol lists as a single list, in the order the server sent them,
     * plus any lists added with {@link #addSymbolList addSymbolList}.
     * 
     * @return An ordered list of symbol lists.
     */
    public java.util.List<SymbolList> getSymbolListsInOrder() {
        return _symbolListsInOrder;
    }
    
    /**
     * Look for an symbol list by its identification.
     * @param internalCode the symbol list's internal code.
     * @return the symbol list or null.
     */
    public SymbolList findSymbolList(String internalCode) {
        SymbolList result = null;
        if (_symbolListsById.containsKey(internalCode)) 
            result = _symbolListsById.get(internalCode);
        return result;
    }

    /**
     * Add a symbol list after the leading block of the user's own lists.
     * <p>
     * This is for local update only.  It does not perform any edits on the server.
     * 
     * @param list The symbol list to use.  It should already be defined on
     * the server.  Must not be null.  
     */
    public void addSymbolList(SymbolList list) { 
        int pos = 0;
        Iterator<SymbolList> it = _symbolListsInOrder.iterator();
        while (it.hasNext()) {            
            SymbolList current = it.next();
            // This assumes every internal code has at least five characters; substring throws on a
            // shorter one. The loop stops at the first list that is not the user's, so the new
            // list goes right after the user's leading run.
            if ("SL_0_".equals(current.getInternalCode().substring(0, "SL_0_".length()))) {
                ++pos;
            } else {
                break;
            }
        }
        // A list with an existing code replaces the map entry, but a second copy is inserted into
        // the ordered list.
        _symbolListsById.put(list.getInternalCode(), list);
        _symbolListsInOrder.add(pos, list);
    }
    
    /**
     * Find and delete the user's symbol list with this list id.
     * <p>
     * This is for local update only.  It does not perform any edits on the server.
     * 
     * @param symbolListId list to delete
     * @return the removed symbol list, or null if none was found
     */
    public SymbolList deleteSymbolList(int symbolListId) {
        // Only user-owned lists (owner 0) can be found by id here; the key is built the same way
        // as in the SymbolList constructor, "SL_0_" followed by the id.
        SymbolList listToRemove = _symbolListsById.get("SL_0_" + Integer.toString(symbolListId));
        if (listToRemove != null) {
            // The ordered list is searched with equals, which compares internal codes only.
            _symbolListsInOrder.remove(listToRemove);
            _symbolListsById.remove(listToRemove.getInternalCode());
        }
        return listToRemove;
    }
    
    /**
     * Find and update the symbol list with a new name.
     * <p>
     * This is for local update only.  It does not perform any edits on the server.
     * 
     * @param symbolListId list to update
     * @param updatedSymbolListName new name to use
     * @return null if a symbol list was not found to update
     */
    public SymbolList updateSymbolListName(int symbolListId, String updatedSymbolListName) {
        SymbolList listToUpdate = _symbolListsById.get("SL_0_" + Integer.toString(symbolListId));
        if (listToUpdate != null) {
            // The same object is held in both the map and the ordered list, so renaming it here
            // updates both views.
            listToUpdate.setDescription(updatedSymbolListName);        
        }
        return listToUpdate;
    }
    
    private PrepairedStrategy _currentSettings;

    /**
     * @return the strategy the server marked as current, or an empty strategy
     * if there was none.
     */
    public PrepairedStrategy getCurrentSettings() {
        return this._currentSettings;
    }

    /**
     * Generate an inverted configuration ("flip") of the provided alert strategy.
     * Filters and alerts are replaced by their flip partners, as described by
     * the server.
     * @param original Do not use null.
     * @return a brand new alert strategy.
     */
    public AlertStrategy flip(AlertStrategy original) {
        // The copy gives result the same columns, exchanges, symbol lists and window state;
        // filters and alerts are then rebuilt from the flip tables.
        AlertStrategy result = new AlertStrategy(original);
        flip(original, result);
        // The alerts and qualities copied from the original are cleared, and each alert is
        // replaced below by its partner, or kept when it has none.
        result._alerts.clear();
        result._alertQuality.clear();
        java.util.Iterator<Alert> it = original._alerts.iterator();
        while (it.hasNext()) {
            Alert orig = it.next();
            Alert last = orig;
            if (_alertFlip.containsKey(orig)) {
                String flipName = _alertFlip.get(orig);
                // A FLIP value naming an alert the server did not send is ignored, and the
                // original alert is kept.
                if (_alertsById.containsKey(flipName)) {
                    last = _alertsById.get(flipName);
                }
            }
            result._alerts.add(last);
            if (original._alertQuality.containsKey(orig)) 
                result._alertQuality.put(last, original._alertQuality.get(orig));
        }
        return result;
    }
    
    private enum FlipType {
        MINUS,
        PERCENT,
        DECIMAL,
        RATIO,
        PLUS,
        NONE
    };
    
    /**
     * Generate an inverted configuration ("flip") of the provided top list strategy.
     * Filters are replaced by their flip partners, and the sort column is replaced
     * by its partner, with the sort direction reversed unless the flip type is
     * PLUS or NONE.
     * 
     * @param original Do not use null.
     * @return a brand new top list strategy.
     */
    public TopListStrategy flip(TopListStrategy original) {
        TopListStrategy result = new TopListStrategy(original);
        flip(original, result);
        if (null != original.getSortBy()) {
            DecodeFlipFilterResults flipFilterResults = decodeFlipFilter(original.getSortBy());
            // PLUS and NONE keep the values in the same direction, so the sort direction stays;
            // every other flip type reverses order, so biggest-on-top is inverted to keep the same
            // rows at the top.
            if (flipFilterResults.getFlipType() == FlipType.PLUS || flipFilterResults.getFlipType() == FlipType.NONE) {
                result.setBiggestOnTop(original.getBiggestOnTop());
            } else {
                result.setBiggestOnTop(!original.getBiggestOnTop());
            }
            // With no known partner, decodeFlipFilter returns the sort filter itself, so the sort
            // column never becomes null here.
            result.setSortBy(flipFilterResults.getPartner());
        }
        return result;
    }
    
    private static class DecodeFlipFilterResults {
    	private FlipType flipType = FlipType.NONE;
    	private Filter partner;

		public FlipType getFlipType() {
			return flipType;
		}
		
		public void setFlipType(FlipType flipType) {
			this.flipType = flipType;
		}

		public Filter getPartner() {
			return partner;
		}

		public void setPartner(Filter partner) {
			this.partner = partner;
		}

    }
    
    /**
     * The FLIP attribute is a type character followed by the partner's internal code.
     */
    private DecodeFlipFilterResults decodeFlipFilter(Filter filter) {
        DecodeFlipFilterResults results = new DecodeFlipFilterResults();
        String flip = "";
        if (_filterFlip.containsKey(filter)) {
            flip = _filterFlip.get(filter);
        }
        char flipTypeChar = '\0';
        String partnerName = "";
        // An empty or missing FLIP value leaves the type char as '\0', which falls to the NONE
        // case with an empty partner name.
        if (flip.length() > 0) {
            flipTypeChar = flip.charAt(0);
            // Everything after the first character is the partner's internal code: "-Foo" gives
            // type MINUS and partner "Foo".
            partnerName = flip.substring(1);
        }
        switch (flipTypeChar) {
        case '-':
        	results.setFlipType(FlipType.MINUS);
            break;
        case '%':
        	results.setFlipType(FlipType.PERCENT);
            break;
        case '.':
        	results.setFlipType(FlipType.DECIMAL);
            break;
        case '/':
        	results.setFlipType(FlipType.RATIO);
            break;
        case '+':
        	results.setFlipType(FlipType.PLUS);
            break;
        default:
        	results.setFlipType(FlipType.NONE);
            break;
        }
        results.setPartner(filter);
        // An unknown partner name leaves the filter as its own partner, so flipping does not lose
        // the filter.
        if (_filtersById.containsKey(partnerName)) {
        	results.setPartner(_filtersById.get(partnerName));
        }
        return results;
    }
        
    private void flip(PrepairedStrategy original, PrepairedStrategy result) {
        // Flipping twice restores the original window name: "X" becomes "Flipped: X", and
        // "Flipped: X" becomes "X" again.
        if (original.getWindowName().startsWith("Flipped: ")) {
            result.setWindowName(original.getWindowName().substring("Flipped: ".length()));
        } else {
            result.setWindowName("Flipped: " + original.getWindowName());
        }
        // The copy constructor copied the original's filters into result; they are cleared so only
        // the flipped values below remain.
        result._minFilters.clear();
        result._maxFilters.clear();
        // The loop runs over every known filter in server order and reads values from the partner,
        // so filters in the original that are not in _filtersInOrder are dropped from the result.
        java.util.Iterator<Filter> it = _filtersInOrder.iterator();
        while (it.hasNext()) {
            Filter filter = it.next();
            DecodeFlipFilterResults flipResults = decodeFlipFilter(filter);
            // With no FLIP entry, decodeFlipFilter already returns the filter itself as partner;
            // setting it again here keeps the rule explicit: a filter without a flip partner
            // copies its own min and max unchanged.
            if (flipResults.flipType == FlipType.NONE) {
            	flipResults.partner = filter;
            }
            String partnerMin = "";
            if (original._minFilters.containsKey(flipResults.partner)) {
                partnerMin = original._minFilters.get(flipResults.partner);
            }
            String partnerMax = "";
            if (original._maxFilters.containsKey(flipResults.partner)) {
                partnerMax = original._maxFilters.get(flipResults.partner);
            }
            String min;
            String max;
            switch (flipResults.flipType) {
            case MINUS:
                // Negation swaps the bounds: a range of 5 to 20 becomes -20 to -5, so the new
                // minimum comes from the partner's old maximum.
                min = computeMinusFlip(partnerMax);
                max = computeMinusFlip(partnerMin);
                break;
            case PERCENT:
                // Values measured against 100 flip as 100 - x, which also reverses order: a
                // partner range of 30 to 80 becomes 20 to 70.
                min = computePercentFlip(partnerMax);
                max = computePercentFlip(partnerMin);
            	break;
            case DECIMAL:
                // Values between 0 and 1 flip as 1 - x: a partner range of 0.2 to 0.9 becomes
                // about 0.1 to 0.8 (subject to double rounding).
                min = computeDecimalFlip(partnerMax);
                max = computeDecimalFlip(partnerMin);
            	break;
            case RATIO:
                // A reciprocal reverses order for positive values: a partner range of 2 to 4
                // becomes 0.25 to 0.5.
                min = computeReciprocalFlip(partnerMax);
                max = computeReciprocalFlip(partnerMin);
            	break;
                // Must be case PLUS, and, of course, the default case.
            default:
                // PLUS and NONE keep the partner's bounds on the same side; only the filter they
                // are attached to changes.
                min = partnerMin;
                max = partnerMax;
                break;
            }
            // An empty result means the partner had no bound there, or its text could not be
            // flipped; in either case the filter is left out rather than stored with an empty
            // value.
            if (!"".equals(min)) {
                result._minFilters.put(filter, min);
            }
            if (!"".equals(max)) {
                result._maxFilters.put(filter, max);
            }
        }
    }

    private HashMap<Alert, String> _alertFlip = new HashMap<Alert, String>();
    private HashMap<Filter, String> _filterFlip = new HashMap<Filter, String>();

    /**
     * Numbers with commas are expected and large amounts of text are not.
     * @param partnerValue
     * @return Never null, but the empty string is used on error.
     */
    private static String computeMinusFlip(String partnerValue) {
        // Only commas are removed; other text such as "$" or "%" makes both parses fail, and "" is
        // returned.
        String noCommas = partnerValue.replace(",", "");
        try {
            // Integers are tried first so "1,500" becomes "-1500" and not "-1500.0". The double
            // parse is the fallback for decimals such as "2.5".
            int asInt = Integer.parseInt(noCommas);
            // Integer.MIN_VALUE negates to itself, because of int overflow.
            return Integer.toString(-asInt);
        } catch (NumberFormatException e) {
            // Nothing to do, we still have a chance.
        }
        try {
            double asDouble = Double.parseDouble(noCommas);
            return Double.toString(-asDouble);
        } catch (NumberFormatException e) {
            // Nothing to do, we've failed.
            return "";
        }
    }
    
    /**
     * Numbers with commas are expected and large amounts of text are not.
     * @param partnerValue
     * @return Never null, but the empty string is used on error.
     */
    private static String computePercentFlip(String partnerValue) {
        // Commas are removed before parsing, so "1,000" is read as 1000 and gives "-900".
        String noCommas = partnerValue.replace(",", "");
        try {
            int asInt = Integer.parseInt(noCommas);
            return Integer.toString(100 - asInt);
        } catch (NumberFormatException e) {
            // Nothing to do, we still have a chance.
        }
        try {
            double asDouble = Double.parseDouble(noCommas);
            return Double.toString(100 - asDouble);
        } catch (NumberFormatException e) {
            // Nothing to do, we've failed.
            return "";
        }
    }
    
    /**
     * Numbers with commas are expected and large amounts of text are not.
     * @param partnerValue
     * @return Never null, but the empty string is used on error.
     */
    private static String computeDecimalFlip(String partnerValue) {
        // Commas are removed as in the other flips, so a value written with thousands separators
        // can still be parsed.
        String noCommas = partnerValue.replace(",", "");
        try {
            int asInt = Integer.parseInt(noCommas);
            // An integer zero is returned as "0", not "1", so a zero bound stays zero. Other
            // integers, including 1, fall through to the double parse below.
            if (asInt == 0) return "0";
        } catch (NumberFormatException e) {
            // Nothing to do, we still have a chance.
        }
        try {
        	double asDouble = Double.parseDouble(noCommas);
        	// The same zero rule applies to decimals such as "0.0". Any value outside the open
        	// range (0, 1), including exactly 1, gives "".
        	if (asDouble == 0) return "0";
        	// Only values strictly between 0 and 1 can be flipped.
        	if (asDouble > 0 && asDouble < 1) 
        		return Double.toString(1 - asDouble);
        	else
        		return "";
        } catch (NumberFormatException e) {
            // Nothing to do, we've failed.
            return "";
        }
    }

    /**
     * Numbers with commas are expected and large amounts of text are not.
     * 
     * @param partnerValue
     * @return Never null, but the empty string is used on error.
     */
    private static String computeReciprocalFlip(String partnerValue) {
        // No integer attempt is made, because a reciprocal is rarely a whole number; the result is
        // always written as a double.
        String noCommas = partnerValue.replace(",", "");
        try {
            double asDouble = Double.parseDouble(noCommas);
            // Zero, negative and tiny values have no usable reciprocal.
            if (asDouble > .00001) 
            	return Double.toString(1 / asDouble);
            return "";
        } catch (NumberFormatException e) {
            // Nothing to do, we've failed.
            return "";
        }
    }

    /**
     * Does each of these patterns appear as the start of a word in this
     * list of upper case words?
     * @param possibleMatches each is likely to be a word, no punctuation.
     * @param patterns each is matched against the starts of the words.
     * @return true iff every pattern matches one of the possible matches.
     */
    private static boolean match(String[] possibleMatches, String[] patterns) {
        for (String pattern : patterns) {
            // All patterns must match, each against any word; an empty pattern list matches
            // everything.
            if (!match(possibleMatches, pattern)) return false;
        }
        return true;
    }
    
    /**
     * Does this string appear as the start of a word in this
     * list of upper case words?
     * @param possibleMatches each is likely to be a word, no punctuation.
     * @param pattern We match by looking at the starts of words.
     * @return true iff some possible match starts with
     * the provided pattern.
     */
    private static boolean match(String[] possibleMatches, String pattern) {
        for (String possibleMatch : possibleMatches) {
            // This is a prefix match, so "VOL" matches "VOLUME".
            if (possibleMatch.startsWith(pattern)) 
                return true;
        }
        return false;
    }

    public static final char NO_BREAK_SPACE = (char)160;
    
    /**
     * Convert the accumulated word to upper case and add it to the set.
     * A word surrounded by periods is a category; its periods become
     * non-break spaces and it is wrapped in guillemets.
     * The StringBuilder is cleared.
     * @param inProgress Just contains accumulated letters.  Could be empty.
     * @param pieces 
     */
    private static void addInProgress(
            StringBuilder inProgress,
            java.util.Set<String> pieces) {
        // Empty input is ignored, so runs of separators never produce empty words.
        if (inProgress.length() == 0) return;
        // Periods around a term indicate a category.
        boolean isCategory = inProgress.length() > 1
                && inProgress.charAt(0) == '.'
                && inProgress.charAt(inProgress.length() - 1) == '.';
        for (int i = 0; i < inProgress.length(); ++i) {
            // Inner periods of a category become non-break spaces so that it stays one token; the
            // end periods are then replaced by guillemets. ".Price.Volume." becomes «PRICE VOLUME»
            // with a non-break space.
            if (isCategory && inProgress.charAt(i) == '.') {
                inProgress.setCharAt(i, NO_BREAK_SPACE);
            } else {
                // Words are upper-cased here, and search input goes through the same path, so
                // matching does not depend on case.
                inProgress.setCharAt(i, Character.toUpperCase(inProgress
                        .charAt(i)));
            }
        }
        if (isCategory) {
            inProgress.setCharAt(0, (char)0x00AB);
            inProgress.setCharAt(inProgress.length() - 1, (char)0x00BB);
        }
        pieces.add(inProgress.toString());
        // The builder is reused for the next word, so it must be emptied after each one.
        inProgress.setLength(0);
    }
    
    private static void breakSearchString(String allTogether, java.util.Set<String> pieces) {
        boolean breakNow;
        char ch;
        StringBuilder inProgress = new StringBuilder();
        for (int i = 0; i < allTogether.length(); ++i) {
            ch = allTogether.charAt(i);
            // Periods stay inside words so that "1.5" and categories remain whole. Guillemets and
            // non-break spaces are accepted so that a category already converted can be parsed
            // again, as search words are.
            if (   Character.isLetterOrDigit(ch) 
                || ch == '.' // This may be a category, or part of a decimal point number.
                || ch == '«' // Inserted in this code, start of category
                || ch == '»' // Inserted in this code, end of category
                || ch == NO_BREAK_SPACE) { 
                breakNow = false;
                inProgress.append(ch);
            } else if (ch == '$' || ch == '%' || ch == '/' || ch == '€') {
                // Include one word breaks as words.
                breakNow = true;
                // These symbols are added as words of their own and also end the current word:
                // "5%" gives "5" and "%".
                pieces.add(Character.toString(ch));
            } else {
                breakNow = true;
            }
            if (breakNow) 
                addInProgress(inProgress, pieces);
        }
        // Possible end of string break.
        addInProgress(inProgress, pieces);
    }
    
    /**
     * Split strings into words for searching.  Words contain letters, digits
     * and periods; a few symbols are kept as words of their own.
     * @param strings null entries are skipped.
     * @return never null.
     */
    private static String[] breakSearchStrings(String[] strings) {
        // A set is used, so repeated words in one item are stored once and the order of the words
        // is not kept.
        Set<String> pieces = new HashSet<String>();
        for (String string : strings) 
            if (null != string) 
                breakSearchString(string, pieces); 
        return pieces.toArray(new String[pieces.size()]);
    }
    
    private static void addCategories(String[] keywords, java.util.Set<String> categories) {
        for (String keyword : keywords) 
            if (keyword.charAt(0) == '«' && keyword.charAt(keyword.length() - 1) == '»') 
                categories.add(keyword);        
    }
    
    private String[] _categories;
	private String[] _categoriesAlerts;
	private String[] _categoriesFilters;
	private String[] _categoriesColumns;
    
    public String[] getCategories() {
        return _categories;
    }
    
    public String[] getCategoriesAlerts() {
        return _categoriesAlerts;
    }
    
    public String[] getCategoriesFilters() {
        return _categoriesFilters;
    }
    
    public String[] getCategoriesColumns() {
        return _categoriesColumns;
    }
    
    private Map<Object, String[]> _searchTargets;
	
	/**
	 * Find things that have words starting with each of these search words.
	 * @param searchFor
	 * @return A possibly empty set, never null.
	 */
	private Set<Object> search(String[] searchFor) {
		// The query goes through the same splitting and upper-casing as the targets; a category
		// given as ".Price." therefore becomes «PRICE» and must match the same category word.
		String[] searchStrings = breakSearchStrings(searchFor);
		Set<Object> result = new HashSet<Object>();
		try {
			Iterator<Map.Entry<Object, String[]>> it = _searchTargets.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Object, String[]> pair = it.next();
				if (match(pair.getValue(), searchStrings)) result.add(pair.getKey());
			}
		} catch (NullPointerException e) {
			// Not loaded yet.
		} 
		return result;
	}
	
	public Set<Object> search(String searchFor) {
		return search(new String[]{searchFor});
	}

	public Set<Object> search(String searchFor, String category) {
		return search(new String[]{searchFor, category});
	}

    public static interface IDisplayColumn {
        /**
         * @return the internal code (also known as BASE).
         */
        public String getInternalCode();

        /**
         * @return The text displayed to the user.
         */
        public String getDescription();
        
    }

}
