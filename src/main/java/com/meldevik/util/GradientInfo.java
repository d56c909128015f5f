package com.meldevik.util;

import java.awt.Color;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents a color gradient that maps values to colors
 */
public class GradientInfo {
	
	/**
	 * Gradient points are kept sorted by value, and the lookups in GetColor rely on that order.
	 */
	public TreeMap<Double, ColorForPoint> Map;
	/**
	 * Constructor for GradientInfo
	 */
    public GradientInfo() {
        Map = new TreeMap<Double, ColorForPoint>();
    }
    
	//XML attribute names
    private final String VALUE = "VALUE";
    private final String BELOW = "BELOW";
    private final String AT = "AT";
    private final String ABOVE = "ABOVE";

    /**
     * Brightness cutoff for the original RMS formula
     */
    private final int RMS_CUTOFF = 288;
    
    /**
     * The red and green channels are weighted before the brightness is compared to RMSA_CUTOFF.
     */
    private static final double GREEN_ADJ = 1.2686567164179106;
    private static final double RED_ADJ = 1.1697247706422018;
    private static final int RMSA_CUTOFF = 269;


    

    /**
     * Constructor for GradientInfo
     * @param Source Instance of {@link Node}. XML node element
     */
    public GradientInfo(Node Source) {
    	
        this();
        NodeList nodeList = Source.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
       	 Node childNode = nodeList.item(i);
       	 if (!(childNode instanceof Element))
             		continue;
       	 Element rowNode = (Element) childNode;
       	 double value = XmlHelper.getDoubleAttribute(rowNode, VALUE, Double.NaN);
       	 if (Double.isNaN(value))
       		 continue;
       	 // The invalid color is compared by reference, so it only matches the exact sentinel
       	 // instance returned by XmlHelper.
       	 Color at = XmlHelper.getColorAttribute(rowNode, AT, XmlHelper.getInvalidColor());
       	 // Rows without a numeric VALUE or an AT color are skipped.
       	 if (at == XmlHelper.getInvalidColor())
       		 continue;
       	 ColorForPoint colors = new ColorForPoint();
       	 colors.At = at;
       	 // A missing ABOVE or BELOW color falls back to the AT color.
       	 colors.Above = XmlHelper.getColorAttribute(rowNode, ABOVE, at);
       	 colors.Below = XmlHelper.getColorAttribute(rowNode, BELOW, at);
       	 Add(value, colors);
      }
    }

    /**
     * Saves the gradient points as ROW children of the given node
     * @param Source {@link Node}
     */
    public void Save(Node Source) {
        for (Map.Entry<Double, ColorForPoint> kvp : Map.entrySet()) {
	       Document doc = Source.getOwnerDocument();
	       Element element = doc.createElement("ROW");
	       Source.appendChild(element);
	       element.setAttribute(VALUE, kvp.getKey().toString());
           element.setAttribute(AT, Integer.toString(kvp.getValue().At.getRGB()));
           // Below and Above are written only when they are a different object from At, so
           // single-color points save one attribute and load back the same way.
           if (kvp.getValue().Below != kvp.getValue().At)
               element.setAttribute(BELOW, Integer.toString(kvp.getValue().Below.getRGB()));
           if (kvp.getValue().Above != kvp.getValue().At)
               element.setAttribute(ABOVE, Integer.toString(kvp.getValue().Above.getRGB()));
        }
    }

    public void SaveAs(Node parent, String name) {
    // Save it only if "not empty".
    	if (!Empty()) {
            Document doc = parent.getOwnerDocument();
            Element element = doc.createElement(name);
            Save(parent.appendChild(element));
        }
    }

    /**
     * Add gradient color based on value and ColorForPoint
     * @param value the gradient point value
     * @param colors Instance of {@link ColorForPoint} 
     */
    public final void Add(double value, ColorForPoint colors) {
        if (Map.containsKey(value)) Map.remove(value);
        Map.put(value, colors);
    }
    /**
     * Adds a single color for the given value for gradient coloring
     * @param value the gradient point value
     * @param color Instance of {@link Color} 
     */
    public void Add(double value, Color color) {
    	 ColorForPoint colors = new ColorForPoint();
         colors.Above = color;
         colors.At = color;
         colors.Below = color;
         Add(value, colors);
    }
    /**
     * Add color gradient colors based on the value
     * @param value Instance of {@link Double} .Value for gradient coloring
     * @param Below Instance of {@link Color}
     * @param At Instance of {@link Color}
     * @param Above Instance of {@link Color}
     */
    public void Add(double value, Color Below, Color At, Color Above) {
    	ColorForPoint colors = new ColorForPoint();
        colors.Above = Above;
        colors.At = At;
        colors.Below = Below;
        Add(value, colors);

    }
    /**
     * Removes the gradient point at the given value 
     * @param value  Instance of {@link Double} .Value for gradient coloring
     */	

    public void Remove(double value) {
        Map.remove(value);
    }

    /**
     * Mixes one 8-bit channel; aWeight 1 gives a and 0 gives b. For example, a=200, b=100, weight
     * 0.25 gives 125.
     */
    private static int Between(int a, int b, double aWeight) {
        a = 255 & a;
        b = 255 & b;
        // The result is truncated, not rounded.
        return (int)(a * aWeight + b * (1 - aWeight));
    }

    private static Color Between(Color a, Color b, double aWeight) {
        int argb = a.getRGB();
        int brgb = b.getRGB();
        return new Color(
                Between((argb >>16), (brgb >>16), aWeight),
                Between((argb >>8), (brgb >>8), aWeight),
                Between(argb, brgb, aWeight));
    }

    public boolean Empty() {
        return Map.size() == 0;
    }
    /**
     * Thrown when the gradient has no points
     *
     */
    public class EmptyException extends Exception { }

    public Color GetColor(double value) throws EmptyException {
        if (Empty())
            throw new EmptyException();
        // Values below the lowest point use that point's Below color.
        if (value < Map.firstKey())
            return Map.firstEntry().getValue().Below;
        ArrayList<Map.Entry<Double, ColorForPoint>> sortedEntries = new ArrayList<Map.Entry<Double, ColorForPoint>>( Map.entrySet() );
        int index = getIndexOfKey(value);
        if (index > -1)
        {
            return sortedEntries.get(index).getValue().At;
        }
        boolean first = true;
        Map.Entry<Double, ColorForPoint> previous = new AbstractMap.SimpleEntry(0.0, new ColorForPoint());
        for (Map.Entry<Double, ColorForPoint> kvp : Map.entrySet()) {
            if (first) {
                first = false;
            } else {
                if (value < kvp.getKey())
                    return Between(previous.getValue().Above, kvp.getValue().Below, (kvp.getKey() - value) / (kvp.getKey() - previous.getKey()));
            }
            previous = kvp;
        }
        sortedEntries = new ArrayList<Map.Entry<Double, ColorForPoint>>( Map.entrySet() );
        // Values above the highest point use its Above color.
        return sortedEntries.get(Map.size() - 1).getValue().Above;
    }
    
    private int getIndexOfKey(double val)
    {
    	int retVal = -1;
    	int count = 0;
    	for (Map.Entry<Double, ColorForPoint> kvp : Map.entrySet()) {
    		// The keys are unboxed and compared with ==, so an exact double match is required.
    		if ( kvp.getKey() == val)
    		{
    			retVal = count;
    			break;
    		}
    		count++;
    	}
    	return retVal;
    }

    // original RMS formula.
    private static double RMSBrightness(Color Value) {   	
        int argb = Value.getRGB();
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        return Math.sqrt((r * r) + (g * g) + (b * b));
    }
    // modified RMS formula. ( artifical )
    private static double RMSABrightness(Color Value) {
    
        int argb = Value.getRGB();
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        return Math.sqrt((r * r * RED_ADJ *RED_ADJ) + (g * g * GREEN_ADJ * GREEN_ADJ) + (b * b));
    }    

    /**
     * For a given color, should we display black or white text.
     */
    public static Color AltColor(Color Value) {
        return RMSABrightness(Value) > RMSA_CUTOFF ? Color.BLACK : Color.WHITE;
    }

    public GradientInfo DeepCopy() {
        GradientInfo result = new GradientInfo();
        for (Map.Entry<Double, ColorForPoint> kvp : Map.entrySet())
        {
            // The ColorForPoint objects are shared, not copied, so only the map itself is new.
            result.Add(kvp.getKey(),kvp.getValue());
        }
        return result;
    }
    
    public boolean Equals(GradientInfo other) {
    	if(other == null) return false;
        if (Map.size() != other.Map.size()) return false;
        Iterator<Map.Entry<Double, ColorForPoint>> itThis = Map.entrySet().iterator();
        Iterator<Map.Entry<Double, ColorForPoint>> itOther = other.Map.entrySet().iterator();
        while (itThis.hasNext() && itOther.hasNext())
        {
            Map.Entry<Double, ColorForPoint> kvp = itThis.next();
            Map.Entry<Double, ColorForPoint> okvp = itOther.next();
            // Both maps are sorted, so comparing them in order is enough for equality.
            if (kvp.getKey().doubleValue() != okvp.getKey().doubleValue()) return false;
            if (!kvp.getValue().isEqualTo(okvp.getValue())) return false;
        }
        return true;
    }
    @Override
    public int hashCode(){
        
    	int result = Map.size();
        for (Map.Entry<Double, ColorForPoint> kvp : Map.entrySet()) {
            result += kvp.getKey().hashCode();
            result -= kvp.getValue().hashCode();
            result *= 11;
        }
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
       if (obj == null) {
           return false;
       }
       if (getClass() != obj.getClass()) {
           return false;
       }
       final GradientInfo other = (GradientInfo) obj;
       return this.Equals(other); 
   } 

 
}
