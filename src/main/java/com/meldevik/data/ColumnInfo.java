package com.meldevik.data;

import com.meldevik.util.XmlHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Describes one table column, built from an XML element whose node name is the wire name and whose
 * attributes supply the code, format, graphics, size hint and color range.
 */
public class ColumnInfo
{
    private String wireName;

    public String getWireName() {
        return wireName;
    }

    public void setWireName(String wireName) {
        this.wireName = wireName;
    }
    
    private String internalCode;
    
    public String getInternalCode() {
        return internalCode;
    }

    public void setInternalCode(String internalCode) {
        this.internalCode = internalCode;
    }

    /**
     * If true, show the column header in text.  If false, show the column 
     * header in graphics. 
     */
    private boolean textHeader; 
    
    public boolean getTextHeader() {
        return textHeader;
    }

    public void setTextHeader(boolean textHeader) {
        this.textHeader = textHeader;
    }

    /**
     * The SIZE_HINT attribute, or null if the XML did not give one.
     */
    private String sizeHint;
    
    public String getSizeHint() {
        return sizeHint;
    }

    public void setSizeHint(String sizeHint) {
        this.sizeHint = sizeHint;
    }
    
    private String maxWidthSizeHint = null;

    public String getMaxWidthSizeHint() {
        return maxWidthSizeHint;
    }

    public void setMaxWidthSizeHint(String maxWidthSizeHint) {
        this.maxWidthSizeHint = maxWidthSizeHint;
    }
    
    
    
    private String description = "";

    /**
     * Lazy fill: an empty description is looked up in the XML on each call until a non-empty value
     * is found, so setting "" here makes the getter read the XML again.
     */
    public String getDescription() {
        if( "".equals( description ) ) {
            description = findField( "DESCRIPTION" );
        }
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    
    /**
     * Uses the field directly, not getDescription(), so it can return "" or a stale value before
     * the lazy lookup has run; longDescription() does trigger the lookup.
     */
    public String getLongDescription() {
        if( "".equals( getUnits() ) ) {
            return description;
        } else {
            return description + " (" + getUnits() + ")";
        }
    }
    
    /**
     * Read from the XML on every call rather than cached; returns "" when there is no XML or no
     * UNITS attribute.
     */
    public String getUnits() {
        return findField( "UNITS" );
    }
    
    private String format;

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }
    
    private Integer digitCount;

    public Integer getDigitCount() {
        return digitCount;
    }

    private String graphics = "";
    public String getGraphics() {
        return graphics;
    }
    
    private boolean defaultVisible = true;
    
    private Map<Double,String> gradientDefinition;
    
    private Double minForColor;
    
    private Double midForColor;
    
    private Double maxForColor;
    
    /**
     * Every lookup goes through the stored element, so fields read this way stay "" for objects
     * made with the no-argument constructor, where xml is null.
     */
    private String findField( String xmlName ) {
        return XmlHelper.getStringAttribute(xml, xmlName, "");
    }
    
    public ColumnInfo() {
        
    }
    
    private Element xml;
    
    /**
     * A null element is accepted: the wire name becomes "" and every attribute takes its default,
     * for example 40 for the width and false for wrap mode.
     */
    public ColumnInfo( Element columnXml ) {
        if( columnXml == null ) {
            wireName = "";
        } else {
            wireName = columnXml.getNodeName();
        }
        internalCode = XmlHelper.getStringAttribute( columnXml, "CODE", ""  );
        textHeader = XmlHelper.getBooleanAttribute( columnXml, "TEXT_HEADER", false );
        format = XmlHelper.getStringAttribute( columnXml, "FORMAT", ""  );
        
        graphics = XmlHelper.getStringAttribute( columnXml, "GRAPHICS", ""  );
        // Must run after wireName and internalCode are set, because both calculations branch on
        // those two fields.
        preferredWidth = calculatePreferredWidth();
        wrapMode = calculatePreferredWrapMode();
        
        defaultVisible = XmlHelper.getBooleanAttribute( columnXml, "DEFAULT_VISIBLE", true );
        
        // "-1" is the marker for a missing attribute, so an XML value of exactly "-1" also leaves
        // sizeHint null.
        String newSizeHint = XmlHelper.getStringAttribute( columnXml, "SIZE_HINT", "-1"  );
        if( ! "-1".equals( newSizeHint ) ) {
            sizeHint = newSizeHint;
        }
        
        // Positive infinity marks a missing attribute, so each color bound stays null unless the
        // XML gives a finite value.
        double newMinForColor = XmlHelper.getDoubleAttribute( columnXml, "MIN_FOR_COLOR", Double.POSITIVE_INFINITY );
        if( newMinForColor != Double.POSITIVE_INFINITY ) {
            minForColor = newMinForColor;
        }
        double newMidForColor = XmlHelper.getDoubleAttribute( columnXml, "MID_FOR_COLOR", Double.POSITIVE_INFINITY );
        if( newMidForColor != Double.POSITIVE_INFINITY ) {
            midForColor = newMidForColor;
        }
        double newMaxForColor = XmlHelper.getDoubleAttribute( columnXml, "MAX_FOR_COLOR", Double.POSITIVE_INFINITY );
        if( newMaxForColor != Double.POSITIVE_INFINITY ) {
            maxForColor = newMaxForColor;
        }
        // The gradient is built only when all three bounds are present. Equal bounds share one map
        // key, so for example min=mid=0 and max=10 leave two entries, {0:"Mid", 10:"Max"}.
        if(      null != minForColor  &&  minForColor != Double.POSITIVE_INFINITY
            &&   null != midForColor  &&  midForColor != Double.POSITIVE_INFINITY
            && null != maxForColor  &&  maxForColor != Double.POSITIVE_INFINITY ) {
            gradientDefinition = new HashMap<Double, String>();
            gradientDefinition.put( minForColor, "Min" );
            gradientDefinition.put( midForColor, "Mid" );
            gradientDefinition.put( maxForColor, "Max" );
        }
        
        // Stored last, after all the attribute reads; getDescription() and getUnits() read it
        // later.
        xml = columnXml;
    }
    
    /**
     * The default value where this information is not available in the XML.
     */
    private int preferredWidth;
    
    /**
     * Calculate the value for the {@link #preferredWidth} field from the
     * wire name or the internal code.
     */
    private int calculatePreferredWidth() {
        // Wire-name matches are checked before internal codes, so a wire name of "SYMBOL" gives 70
        // whatever the code is. Any unmatched column gets 40.
        if( "SYMBOL".equals( wireName ) ) {
            return 70;
        } else if( "DESCRIPTION".equals( wireName ) ) {
            return 300;
        } else if( "STDDEV".equals( wireName ) ) {
            return 60;
        } else if( "QUALITY".equals( wireName ) ) {
            return 50;
        } else if( "TIME".equals( wireName ) ) {
            return 80;
        } else if( "TYPE".equals( wireName ) ) {
            return 41;
        } else if( "EXCHANGE".equals( wireName ) ) {
            return 70;
        } else if( "D_Desc".equals( internalCode ) ) {
            return 300;
        } else if( "D_Sector".equals( internalCode ) ) {
            return 200;
        } else if( "D_SubSector".equals( internalCode ) ) {
            return 200;
        } else if( "D_IndGrp".equals( internalCode ) ) {
            return 200;
        } else if( "D_Industry".equals( internalCode ) ) {
            return 200;
        } else if( "D_SubIndustry".equals( internalCode ) ) {
            return 200;
        } else if( "D_Name".equals( internalCode ) ) {
            return 200;
        } else if( "D_Exch".equals( internalCode ) ) {
            return 70;
        } else if( "D_Type".equals( internalCode ) ) {
            return 41;
        } else if( "D_Time".equals( internalCode ) ) {
            return 80;
        } else if( "D_Symbol".equals( internalCode ) ) {
            return 70;
        } else if( "D_Quality".equals( internalCode ) ) {
            return 50;
        } else{
            return 40;
        }
    }

    /**
     * The default value where this information is not available in the XML.
     */
    private boolean wrapMode;
    
    private boolean calculatePreferredWrapMode() {
        // Follows the same match order as calculatePreferredWidth; only the description and D_
        // text columns other than D_Type, D_Time, D_Symbol and D_Quality wrap.
        if( "SYMBOL".equals( wireName ) ) {
            return false;
        } else if( "DESCRIPTION".equals( wireName ) ) {
            return true; // We always wrap, even if only a single line.
        } else if( "STDDEV".equals( wireName ) ) {
            return false;
        } else if( "QUALITY".equals( wireName ) ) {
            return false;
        } else if( "TIME".equals( wireName ) ) {
            return false;
        } else if( "TYPE".equals( wireName ) ) {
            return false;
        } else if( "EXCHANGE".equals( wireName ) ) {
            return false;
        } else if( "D_Desc".equals( internalCode ) ) {
            return true; // We always wrap, even if only a single line.
        } else if( "D_Sector".equals( internalCode ) ) {
            return true; // We always wrap, even if only a single line.
        } else if( "D_SubSector".equals( internalCode ) ) {
            return true; // We always wrap, even if only a single line.
        } else if( "D_IndGrp".equals( internalCode ) ) {
            return true; // We always wrap, even if only a single line.
        } else if( "D_Industry".equals( internalCode ) ) {
            return true; // We always wrap, even if only a single line.
        } else if( "D_SubIndustry".equals( internalCode ) ) {
            return true; // We always wrap, even if only a single line.
        } else if( "D_Name".equals( internalCode ) ) {
            return true; // We always wrap, even if only a single line.
        } else if( "D_Exch".equals( internalCode ) ) {
            return true; // We always wrap, even if only a single line.
        } else if( "D_Type".equals( internalCode ) ) {
            return false;
        } else if( "D_Time".equals( internalCode ) ) {
            return false;
        } else if( "D_Symbol".equals( internalCode ) ) {
            return false;
        } else if( "D_Quality".equals( internalCode ) ) {
            return false;
        } else{
            return false;
        }
    }

    /**
     * Append a somewhat readable string representation of this object to the
     * indicated StringBuffer.
     *
     * @param    result    The destination.
     */
    public void debugString(StringBuffer result) {
        result.append("Column(WireName=\"");
        result.append(wireName);
        result.append("\", InternalCode=\"");
        result.append(internalCode);
        result.append("\", Description=\"");
        // Calls the getter, so printing can fill the description from the XML as a side effect.
        result.append(getDescription());
        result.append("\", Units=\"");
        result.append(getUnits());
        result.append("\", Format=\"");
        result.append(format);
        result.append("\")");
    } /* debugString(StringBuffer) */
    
    @Override
    public String toString() {
        return longDescription();
    }
    
    public String longDescription() {
        if( "".equals( getUnits() ) ) {
            return getDescription();
        } else {
            return getDescription() + " (" + getUnits() + ")";
        }
    }

    /**
     * Are the two lists of ColumnInfo objects equal?
     *
     * @param    first     The first list.
     * @param    second    The second list.
     * @return    true - the two lists are equal.
     */
    public static boolean equal(List<ColumnInfo> first, List<ColumnInfo> second) {
        // Fast path: this uses List.equals, which in turn calls equals(Object) on each element.
        // Two null lists compare as not equal.
        if (null != first && first.equals(second)) {
            return true;
        }
        if (null != first && null != second) {
            if (first.size() != second.size()) {
                return false;
            }
            // Compares element by element and position by position, so the same columns in a
            // different order are not equal.
            for (int i = 0; i < first.size(); i++) {
                if (!first.get(i).equals(second.get(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    
    /**
     * Are the two ColumnInfo objects equal?
     *
     * @param    other    The second object being compared to this first object.
     * @return    true - the two objects are equal.
     */
    public boolean equals(ColumnInfo other) {
        // Throws NullPointerException if wireName, internalCode, format or graphics is null on
        // this object, which can happen with the no-argument constructor.
        if (other == null)
            return false;

        /* internalCode should be a unique identifier for this ColumnInfo. */
        return wireName.equals( other.getWireName() )
        && internalCode.equals( other.getInternalCode() )
        && getDescription().equals( other.getDescription() )
        && format.equals( other.getFormat() ) 
        && graphics.equals( other.getGraphics() )
        && getUnits().equals( other.getUnits() ) ;
        }

    /**
     * Are the two Object objects equal?
     *
     * @param    other    The second object being compared to this first object.
     * @return    true - the two objects are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (null == other)
            return false;
        // An exact class match is required, so a subclass instance never equals a ColumnInfo.
        if (getClass() != other.getClass())
            return false;
        return equals(((ColumnInfo)other));
    }

    /**
     * Generate a reasonably unique hash code for this ColumnInfo object.
     *
     * @return    The result is a hash code, which may be used by algorithms 
     *            employing hash-lookup.
     */
    @Override
    public int hashCode() {
        // Uses only internalCode, a subset of the fields equals() checks, so equal objects always
        // share a hash code. It throws if internalCode is null.
        return (internalCode.hashCode());
    }

    /**
     * @return the preferredWidth
     */
    public int getPreferredWidth() {
        return preferredWidth;
    }

    /**
     * @param preferredWidth the preferredWidth to set
     */
    public void setPreferredWidth(int preferredWidth) {
        this.preferredWidth = preferredWidth;
    }

    /**
     * @return the preferredWrapMode
     */
    public boolean isPreferredWrapMode() {
        return wrapMode;
    }

    /**
     * @param preferredWrapMode the preferredWrapMode to set
     */
    public void setPreferredWrapMode(boolean preferredWrapMode) {
        this.wrapMode = preferredWrapMode;
    }

    public boolean isDefaultVisible() {
        return defaultVisible;
    }

    public void setDefaultVisible(boolean defaultVisible) {
        this.defaultVisible = defaultVisible;
    }

    public Double getMinForColor() {
        return minForColor;
    }

    public void setMinForColor(Double minForColor) {
        this.minForColor = minForColor;
    }

    public Double getMidForColor() {
        return midForColor;
    }

    public void setMidForColor(Double midForColor) {
        this.midForColor = midForColor;
    }
    
    public Double getMaxForColor() {
        return maxForColor;
    }

    public void setMaxForColor(Double maxForColor) {
        this.maxForColor = maxForColor;
    }
    
}
