package com.zalralor.framework;

import com.zalralor.models.DataRow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable model that holds a list of DataRows, filled by the subclass; the list is never null.
 */
public abstract class AbstractDataRowModel implements Serializable {
	public static final long serialVersionUID = 1L;
	public static final String TAG_DATAROW_MODEL = AbstractDataRowModel.class.getName();

	protected List<DataRow> dataRows;

	public AbstractDataRowModel() {
		dataRows = new ArrayList<DataRow>();
	}

	/**
	 * @return the live row list, not a copy
	 */
	public List<DataRow> getData() {
		return dataRows;
	}

	public int getCount() {
		// Goes through getData, so a subclass that overrides getData also changes the count.
		return getData().size();
	}
}
