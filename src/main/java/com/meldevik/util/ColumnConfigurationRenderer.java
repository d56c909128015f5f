/*
 * Renders list entries by looking up value.toString() first in displayOnlyFields, which shows
 * plain text without an icon, and then in masterFilter. A masterFilter match shows the filter's
 * cached icon, looked up by its min code, and its units as the tooltip. The filter's description
 * is shown inside an HTML div whose width is PANEL_WIDTH minus LABEL_WRAP_WIDTH.
 */
package com.meldevik.util;

import com.meldevik.data.ConfigWindowManager;
import com.meldevik.data.ImageCacheManager;

import java.awt.Component;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.border.Border;

public class ColumnConfigurationRenderer extends DefaultListCellRenderer
{
  private final ImageCacheManager imageCacheManager;
  private Map<String,String> displayOnlyFields;
  private final Map<String,ConfigWindowManager.Filter> masterFilter;
  /**
   * Defaults used by the three-argument constructor give a div width of 165 - 50 = 115.
   */
  private int PANEL_WIDTH = 165;
  private int LABEL_WRAP_WIDTH = 50;
  
  public ColumnConfigurationRenderer(ImageCacheManager imageCacheManager, Map<String,ConfigWindowManager.Filter> masterFilter)
  {
    this.imageCacheManager = imageCacheManager;
    this.masterFilter = masterFilter;
    // Without display-only fields the text is given the full 600 width: 600 - 0 = 600.
    this.PANEL_WIDTH = 600;
    this.LABEL_WRAP_WIDTH = 0;
  }
  
  public ColumnConfigurationRenderer(ImageCacheManager imageCacheManager, Map<String,String> displayOnlyFields, Map<String,ConfigWindowManager.Filter> masterFilter)
  {
    this.imageCacheManager = imageCacheManager;
    this.displayOnlyFields = displayOnlyFields;
    this.masterFilter = masterFilter;
  }
  
  @Override
public Component getListCellRendererComponent(JList list, 
                                                Object value, 
                                                int index, 
                                                boolean isSelected, 
                                                boolean cellHasFocus)
  {
    Border border = null;
    // Display-only fields take precedence when a key appears in both maps.
    if (displayOnlyFields != null 
        && displayOnlyFields.containsKey(value.toString()))
    {
      String description = displayOnlyFields.get(value.toString());
      border = BorderFactory.createEmptyBorder(1, 5, 1, 0);
      this.setIcon(null);
      this.setText(description);
    }
    else if (masterFilter != null && masterFilter.containsKey(value.toString()))
    {
      ConfigWindowManager.Filter f = masterFilter.get(value.toString());
      ImageIcon image = imageCacheManager.getFilter(f.getMinCode());
      border = BorderFactory.createEmptyBorder(3, 5, 3, 0);
      // With the default widths the HTML is <html><div WIDTH=115>description</div><html>.
      String text = String.format("<html><div WIDTH=%d>%s</div><html>", (PANEL_WIDTH - LABEL_WRAP_WIDTH), f.getDescription());
      this.setIcon(image);
      this.setToolTipText(f.getUnits());
      this.setText(text);
    }
    // The border stays null when neither map holds the key.
    this.setBorder(border);
    if (isSelected)
    {
      this.setBackground(list.getSelectionBackground());
    }
    else
    {
      this.setBackground(list.getBackground());
    }
    return this;
  }
}
