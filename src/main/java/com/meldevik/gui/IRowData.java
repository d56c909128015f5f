package com.meldevik.gui;

import com.meldevik.data.RowData;

/**
 * Something that can be converted to a RowData.
 */
public interface IRowData
{
	/**
	 * @return
	 * A RowData representing this object.
	 */
	public RowData toRowData ( );
}
