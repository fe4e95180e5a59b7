package com.lanronia.plan.core.model.infrastructure;

import com.lanronia.plan.core.model.BindVariables;

import java.sql.Date;

/**
 * This class represents the bind variables.  This class is used to store the 
 * data.
 * 
 *
 */
public class BindVariablesImpl implements BindVariables{

	/**
	 * Each setter changes only its own field. Value and valueObject, and dataType and
	 * dataTypeString, are never kept in step with each other.
	 */
	private String name;
	/**
	 * The numeric fields are 0 and the others null until set.
	 */
	private int dataType;
	private String dataTypeString;
	private String value;
	private int position;
	private Date lastCaptured;
	private Object valueObject;

	@Override
	public int getDataType() {
		return dataType;
	}
	@Override
	public String getDataTypeString() {
		return dataTypeString;
	}
	@Override
	public String getName() {
		return name;
	}
	@Override
	public String getValue() {
		return value;
	}
	
	public void setName(String name){
		this.name = name;
	}
	public void setDataType(int dataType){
		this.dataType = dataType;
	}
	public void setDataTypeString(String dataTypeString){
		this.dataTypeString = dataTypeString;
	}
	public void setValue(String value){
		this.value = value;
	}
	
	@Override
	public Date getLastCaptured() {
		return lastCaptured;
	}
	@Override
	public int getPosition() {
		return position;
	}
	@Override
	public Object getValueObject() {
		return valueObject;
	}
	
	/**
	 * Set the Bind Variables position in the statement
	 * @param value
	 */
	public void setPosition(int value){
		this.position = value;
	}
	
	/**
	 * Set the last time the Bind Variable was captured
	 * @param value
	 */
	public void setLastCaptured(Date value){
		this.lastCaptured = value;
	}
	
	/**
	 * Set Object Value of the bind variables
	 * @param value
	 */
	public void setValueObject(Object value){
		this.valueObject = value;
	}
	
}
