/*
 * Orders trade records by entry time, earliest first, using the natural ordering of Date; a null
 * entry time makes compare throw.
 */
package com.meldevik.gui.oddsmaker;

import java.util.Comparator;
import java.util.Date;

public class TradeRecordSorter implements Comparator<OddsMakerTradeRecord>
{
    @Override
    public int compare(OddsMakerTradeRecord o1, OddsMakerTradeRecord o2)
    {
        Date entryTime1 = o1.getEntryTime();
        Date entryTime2 = o2.getEntryTime();
        return entryTime1.compareTo(entryTime2);
    }
}
