package com.meldevik.util;

import com.meldevik.data.RowData;

import org.w3c.dom.Element;

public class CloudLayoutItem
{	
	/// <summary>
	/// Determines if the previous layout should be cleared before
	/// re-setting the windows for this layout.
	/// </summary>
    public boolean getClearPreviousLayout() { return clearPreviousLayout; }
    private boolean clearPreviousLayout = false;

	/// <summary>
	/// the short reference "code" for the layout item
	/// </summary>
    public String getCode() { return code; }
	private String code = null;
	
	public void InvalidateCode() { code = null; }
	
    /// <summary>
    /// the icon id
    /// </summary>
    public String getIcon() { return icon; }
	private String icon = null;
	
    /// <summary>
    /// the id of this item
    /// </summary>
    public String getID() { return id; }
	private String id = null;
	
    /// <summary>
    /// the long description of this item
    /// </summary>
    public String getLongDescription() { return longDescription; }
	private String longDescription = null;
	
    /// <summary>
    /// the short description of this item
    /// </summary>
    public String getShortDescription() { return shortDescription; }
	private String shortDescription = null;
	
    /// <summary>
    /// the number of windows in this item
    /// </summary>
    public String getWindowCount() { return windowCount; }
	private String windowCount = null;
	
    /// <summary>
    /// the file type of this item
    /// </summary>
    public String getFileType() { return fileType; }
	private String fileType = null;
	
    /// <summary>
    /// the server time that this layout item was created
    /// </summary>
    public String getCreation() { return creation; }
	private String creation = null;
    
	/**
	 * Missing string attributes become "", but creation stays null when CREATION is absent (-1).
	 */
	public CloudLayoutItem(Element source)
    {
	   clearPreviousLayout = XmlHelper.getBooleanAttribute(source, "CLEAR_PREVIOUS_LAYOUT", false);
	   code = XmlHelper.getStringAttribute(source, "CODE", "");
	   icon = XmlHelper.getStringAttribute(source, "ICON", "");
	   id = XmlHelper.getStringAttribute(source, "ID", "");
	   longDescription = XmlHelper.getStringAttribute(source, "LONG_DESCRIPTION", "");
	   shortDescription = XmlHelper.getStringAttribute(source, "SHORT_DESCRIPTION", "");
	   windowCount = XmlHelper.getStringAttribute(source, "WINDOW_COUNT", "");
	   int serverTime = XmlHelper.getIntAttribute(source, "CREATION", -1);
	   if (serverTime != -1)
		   creation = String.valueOf(serverTime);
	   
	   // A layout that clears the previous one is always "Layout", whatever its icon; unknown
	   // icons give an empty type.
	   if (clearPreviousLayout)
		   fileType = "Layout";
	   else if ("ALERTS".equals(icon)) 
		   fileType = "Alert Window";
	   else if ("TOP_LIST".equals(icon)) 
		   fileType = "Top List Window";
	   else if ("MULTI_STRATEGY".equals(icon)) 
		   fileType = "Multistrategy Window";
	   else if ("COMPARE_COUNT".equals(icon)) 
		   fileType = "Compare Count Window";
	   else
		   fileType = "";
    }
    
    /// <summary>
    /// converts this object to an object that can be used as a source for RowDataTable
    /// </summary>
    /// <returns>a RowData object</returns>
	public RowData toRowData()
	{
		RowData rowData = new RowData();
		rowData.getData().put("CLEAR_PREVIOUS_LAYOUT", clearPreviousLayout);
		rowData.getData().put("CODE", code);
		rowData.getData().put("ICON", icon);
		rowData.getData().put("ID", id);
		rowData.getData().put("LONG_DESCRIPTION", longDescription);
		rowData.getData().put("SHORT_DESCRIPTION", shortDescription);
		rowData.getData().put("WINDOW_COUNT", windowCount);
		rowData.getData().put("CREATION", creation);
		rowData.getData().put("FILE_TYPE", fileType);
		// Keeps a back-reference so that a table row can be mapped back to this item.
		rowData.getData().put("OBJECT", this);
		return rowData;
	}
}
