/*
 * Colours each bar from the JFreeChart dataset it was built with: positive values green, zero or
 * negative values red. Each cell must hold a Double.
 */
package com.meldevik.gui.oddsmaker;

import java.awt.Color;
import java.awt.Paint;

import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

public class DailyBarRenderer extends BarRenderer
{
	DefaultCategoryDataset dataset = null;
	
	public DailyBarRenderer(DefaultCategoryDataset dataset)
	{
		this.dataset = dataset;
	}
	
     //set bar colors
     public Paint getItemPaint(int row, int column)
     {
         Double value = ((Double)dataset.getValue(row, column));
             if(value > 0)
             {
                 return Color.GREEN;
             }
             else
             {
                 return Color.RED;
             }
     }
}
