package com.meldevik.gui.oddsmaker;

import java.util.Comparator;

/**
 * Class used to sort trade records by dollars ONLY.
 * 
 * This will sort in descending order (that is the greatest profit is first).
 */
public class ProfitSorter implements Comparator<OddsMakerTradeRecord> 
{
    @Override
	public int compare(OddsMakerTradeRecord one, OddsMakerTradeRecord another)
	{
        // Ties give 0, so trades with equal profit keep their relative order under a stable sort.
        int returnVal = 0;
        
        // The higher profit sorts first, which is descending order.
        if(one.profitDollars() > another.profitDollars())
        {
            returnVal =  -1;
        }
        else if(one.profitDollars() < another.profitDollars())
        {
            returnVal = 1;
        }
        return returnVal;
    }
}
