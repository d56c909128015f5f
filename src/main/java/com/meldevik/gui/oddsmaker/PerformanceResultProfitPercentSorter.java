package com.meldevik.gui.oddsmaker;

import java.util.Comparator;

/**
 * Class used to sort PerformanceResults by percentages.
 * 
 * This will sort in descending order (that is the greatest profit is first).
 */
public class PerformanceResultProfitPercentSorter implements Comparator<PerformanceResult> 
{
    @Override
	public int compare(PerformanceResult one, PerformanceResult another)
	{
        // Equal totals compare as 0, which lets a stable sort keep their original order.
        int returnVal = 0;
        
        // Both totals unbox here; a null total percent throws NullPointerException.
        if(one.getTotalPercent() > another.getTotalPercent())
        {
            returnVal =  -1;
        }
        else if(one.getTotalPercent() < another.getTotalPercent())
        {
            returnVal = 1;
        }
        return returnVal;
    }
}
