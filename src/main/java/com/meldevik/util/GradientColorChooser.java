/*
 * Colors a row by one numeric column. The column, chosen by internal code, is resolved to a wire
 * name through the ColumnInfo list. The row's value for that wire name is parsed and looked up in
 * a GradientInfo, and the result becomes the background, with black or white text. Changing the
 * gradient or the resolved wire name replaces the epoch object, and save and load keep the
 * internal code in a COLUMN attribute and the gradient in a COLORS child.
 */
package com.meldevik.util;

import com.meldevik.data.ColumnInfo;
import com.meldevik.data.RowData;
import com.meldevik.serverconnection.ServerFormats;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class provides a custom gradient coloring for background and foreground
 * based on column value.
 * 
 *
 */
public class GradientColorChooser {
	
	/**
	 * Identity token that is replaced by a new Object on each change, so two reads can be compared
	 * with ==.
	 */
	private Object epoch = new Object();
	
	private GradientInfo gInfo;
	
	private String fInternalCode = "";
	
	private String fieldWireName = "";
	
	private  ArrayList<ColumnInfo> columns;
	
	private final String COLORS  = "COLORS";
	private final String COLUMN   = "COLUMN";
	
	
	public void setEpoch(Object epoch){
		this.epoch = epoch;
	}
	public Object getEpoch(){
		
		return epoch;
	}
	
	private void reportChange(){
		epoch = new Object();
	}


	public GradientInfo getGradientInfo(){
		if (null == gInfo)
			return null;
		// Returns a new GradientInfo with its own map, so adding or removing points on it leaves
		// the stored gradient unchanged.
		return gInfo.DeepCopy();
	}
	
	public void setGradientInfo(GradientInfo value){
		if (null == value)
			gInfo = null;
		else
			gInfo = value.DeepCopy();
		reportChange();
	}
	
	public String getFieldInternalCode(){
		return fInternalCode;
	}
	
	public void setFieldInternalCode(String value){
		fInternalCode = value;
		updateWireName();
	}
	
	public void setColumnInfo(ArrayList<ColumnInfo> columns){
		this.columns = columns;
		updateWireName();

	}
	
	/**
	 * Takes the first column whose internal code matches, or an empty wire name when none does or
	 * no columns are set. Both setters call this, so they can run in either order.
	 */
	private void updateWireName(){
		final String newWireName;
		String wireName = "";
		if(null != columns){
			for (ColumnInfo Column: columns)
	            if (Column.getInternalCode().equals(fInternalCode)) {
	            	wireName = Column.getWireName();
	            	break;
	            }
		}
		
		newWireName = wireName;
		if(!newWireName.equals(fieldWireName)) {
			fieldWireName = newWireName;
			reportChange();
		}
		
	}
	
	public class ColorPair{
		 public Color foreground;
		 public Color background;
	}
	
	public ColorPair GetColors(RowData rowData) throws GradientInfo.EmptyException
	{
		ColorPair result = ComputeColors(rowData);
		rowData.getData().get(getEpoch());
		return result;
	}
	
	private ColorPair ComputeColors(RowData rowData) throws GradientInfo.EmptyException
	{
		if (null == fieldWireName || null == gInfo || gInfo.Empty())
			return null;
		String valueString = rowData.getAsString(fieldWireName);
		if (ServerFormats.tryParseDouble(valueString)==null)
			return null;
		double value = ServerFormats.tryParseDouble(valueString);
	    ColorPair result = new ColorPair();
	    // With the loadColors gradient, 0.5 lies between black at 0.0 and green at 1.0 with weight
	    // 0.5, giving RGB (0,127,0). Its adjusted brightness is about 161, under 269, so the text
	    // is white.
	    Color fg = gInfo.GetColor(value);
	    result.background = fg;
	    result.foreground = GradientInfo.AltColor(fg);
	    return result;
	}
	
	public void save(Node  node)
	{
		 // Without a gradient no COLORS is written, as for an empty one.
		 if (null != gInfo)
			 gInfo.SaveAs(node, COLORS);		
		 // The COLUMN attribute is written only for a nonempty internal code and only on an
		 // Element.
		 if (!getFieldInternalCode().equals("")) {
			 if (null == node)
				 return;
			 if (!(node instanceof Element))
				 return;
			 Element nodeSave = (Element) node;
			 nodeSave.setAttribute(COLUMN, getFieldInternalCode());
		 }
	
	 }
	
	  public void load(Node  node){
		  if (!(node instanceof Element))
				 return;
		  Element nodeLoad = (Element) node;
		  setFieldInternalCode(nodeLoad.getAttribute(COLUMN));
		  GradientInfo newColors = new GradientInfo(XmlHelper.getChildElement(nodeLoad, COLORS));
		  setGradientInfo(newColors);               
	}
	
	public void save(Element description)
	{
		 if (null != gInfo)
			 gInfo.SaveAs(description, COLORS);		
		 if (!getFieldInternalCode().equals(""))
			 description.setAttribute(COLUMN, getFieldInternalCode());
	 }
	
	 /**
	  * Loads the gradient coloring values from the given XML element to GradientInfo
	  * @param description Instance of {@link Element}. XML element of file source.
	  */
	public void load(Element description){
	       
	        setFieldInternalCode(description.getAttribute(COLUMN));
	        GradientInfo newColors = new GradientInfo(XmlHelper.getChildElement(description, COLORS));
	        setGradientInfo(newColors);
	}
	
	  public void loadColors()
	  {
	        GradientInfo newColors = new GradientInfo();
	        
	        newColors.Add( 3.0, new Color(0xFF,0xB6,0xC1));
	        newColors.Add(-3.0, new Color(0x90,0xEE,0x90));
	        newColors.Add( 1.0,  Color.GREEN);
	        newColors.Add( 0.0,  Color.BLACK);
	        newColors.Add(-1.0,  Color.RED);
	        setFieldInternalCode("FCD");
	        setGradientInfo(newColors);
	  }
	  
	

}
