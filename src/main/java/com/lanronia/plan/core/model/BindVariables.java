/*
 * Read-only view of a query's bind variable: its name, type code and text, value, position and
 * capture date.
 */
package com.lanronia.plan.core.model;

import java.sql.Date;

/**
 * This class represents the bind variables.
 * 
 *
 */
public interface BindVariables {
	
	public String getName();
	
	public String getDataTypeString();
	
	public int getDataType();
	
	public String getValue();
	
	public int getPosition();
	
	public Object getValueObject();
	
	public Date getLastCaptured();
	
}
