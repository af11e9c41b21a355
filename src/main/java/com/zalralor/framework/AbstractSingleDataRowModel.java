/*
 * Serializable base for models that wrap one DataRow; the constructor creates it empty, so getData
 * returns non-null unless a subclass reassigns data.
 */
package com.zalralor.framework;

import com.zalralor.models.DataRow;

import java.io.Serializable;

public abstract class AbstractSingleDataRowModel implements Serializable {	
	public static final long serialVersionUID = 1L;
	public static final String TAG_SINGLE_DATAROW_MODEL = AbstractSingleDataRowModel.class.getName();
	
	protected DataRow data;
		
	public AbstractSingleDataRowModel() {
		data = new DataRow();
	}
	
	public DataRow getData(){
		return data;
	}	
}
