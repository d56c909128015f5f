package com.meldevik.gui.oddsmaker;

import java.util.Comparator;

/**
 * Class used to sort PerformanceResults by dollars.
 * 
 * This will sort in descending order (that is the greatest profit is first).
 */
public class PerformanceResultProfitDollarsSorter implements Comparator<PerformanceResult> 
{
    @Override
	public int compare(PerformanceResult one, PerformanceResult another)
	{
        // Returns 0 for equal totals, so a stable sort keeps such results in their input order.
        int returnVal = 0;
        
        // Totals are unboxed for comparison, so a null total dollars throws NullPointerException.
        if(one.getTotalDollars() > another.getTotalDollars())
        {
            returnVal =  -1;
        }
        else if(one.getTotalDollars() < another.getTotalDollars())
        {
            returnVal = 1;
        }
        return returnVal;
    }
}
