package com.meldevik.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Get routines and a recent flag used to keep track of alert info.
 * This can have virtually any data.
 */
public class RowData {

    /**
     * Keys and values may be any object. The getters treat a stored null like a missing key.
     */
    private final HashMap<Object, Object> data = new HashMap<Object, Object>();

    /**
     * Returns the map itself, not a copy, so changes through it change this row.
     */
    public HashMap<Object, Object> getData() {
        return data;
    }

    /**
     * Convert a given value to a string.
     * @param stringKey
     * @return The string, or an empty string if stringKey is not in the map,
     * or if the value is null.
     */
    public String getAsString(Object stringKey) {
        return getAsString(stringKey, "");
    }

    /**
     * Convert a given value to a string.
     * @param stringKey
     * @param ifNotFound What to return if stringKey is not in the map, or if
     * the value is null.
     * @return The string, or ifNotFound if the value was not in the map.
     */
    public String getAsString(Object stringKey, String ifNotFound) {
        if (!data.containsKey(stringKey) || null == data.get(stringKey))
            return ifNotFound;
        return data.get(stringKey).toString();
    }

    public Double getAsDouble(Object stringKey) {
        Double result = null;
        if (data.containsKey(stringKey) && null != data.get(stringKey)) {
            try {
                // Parses the value's toString, so a stored Integer 5 and a String "5" both give
                // 5.0. Text that does not parse gives null rather than an exception.
                result
                        = new Double(Double.parseDouble(data.get(stringKey).toString()));
            } catch (NumberFormatException ex) {
                result = null;
            }
        }
        return result;
    }

    public double getAsDouble(Object stringKey, double defaultValue) {
        Double result = getAsDouble(stringKey);
        if (result == null) {
            return defaultValue;
        }
        return result;

    }

    public Integer getAsInt(Object stringKey) {
        Integer result = null;
        if (data.containsKey(stringKey) && null != data.get(stringKey)) {
            try {
                // Integer.parseInt rejects decimals, so a stored Double 5.0 or "5.0" gives null. A
                // value beyond the int range also gives null.
                result
                        = new Integer(Integer.parseInt(data.get(stringKey).toString()));
            } catch (NumberFormatException ex) {
                result = null;
            }
        }
        return result;
    }
    
    public int getAsInt(Object stringKey, int defaultValue) {
        
        // The default is used only when the value is missing, null or unparsable; a stored 0
        // returns 0.
        Integer result = getAsInt(stringKey);
        if(result == null){
            return defaultValue;
        }    
        return result;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("RowData(");
        boolean first = true;
        // Entries follow HashMap order, which is unspecified.
        for (Iterator<Map.Entry<Object, Object>> it = data.entrySet().iterator();
                it.hasNext();) {
            if (first)
                first = false;
            else
                result.append("; ");
            Map.Entry<Object,Object> kvp = it.next();
            // Non-String keys and values are prefixed with their class name. For example, key
            // Integer 7 with value "x" prints as [java.lang.Integer]7 => x.
            if (!(kvp.getKey() instanceof String)) {
                result.append('[');
                result.append(kvp.getKey().getClass().getName());
                result.append(']');
            }
            result.append(kvp.getKey().toString());
            result.append(" => ");
            if (null == kvp.getValue()) {
                result.append("null");
            } else {
                if (!(kvp.getValue() instanceof String)) {
                    result.append('[');
                    result.append(kvp.getValue().getClass().getName());
                    result.append(']');
                }
                result.append(kvp.getValue().toString());
            }
        }
        result.append(')');
        return result.toString();
    }

    private boolean recent = false;

    /**
     * True if this row has changed recently.  This should make it
     * easier to draw the user's attention to the stocks that
     * changed the most recently.
     */
    public void setRecent (boolean recent) {
        this.recent = recent;
    }

    /**
     * True if this row has changed recently.  This should make it
     * easier to draw the user's attention to the stocks that
     * changed the most recently.
     * @return 
     */
    public boolean isRecent() {
        return recent;
    }
    
    
}
