package com.lanronia.plan.core.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents a plan operation.
 * 
 *
 */
public class Operation {

	private String name;
	private String displayName;
	/**
	 * Starts empty rather than null, so toString and getOptionsDescription can iterate without a
	 * null check.
	 */
	private List<OperationOption> options = new ArrayList<OperationOption>();
	
	
	/**
	 * Constructor for an operation whose name is set afterwards.
	 */
	public Operation() {
		super();
	}

	/**
	 * Constructor that builds an operation with the input parameters.
	 * 
	 * @param String containing the name for the operation.
	 * @param String containing the display name of the operation.
	 */
	public Operation(String name, String displayName) {
		super();
		this.name = name;
		this.displayName = displayName;
	}


	/**
	 * This function returns a string containing the name of the operation.
	 * 
	 * @return String containing the name of the operation.
	 */
	public String getName() {
		return name;
	}


	/**
	 * This function sets the name of the operation.
	 * 
	 * @param String containing the operations name.
	 */
	public void setName(String name) {
		this.name = name;
	}


	/**
	 * This function gets the display name of this operation.
	 * 
	 * @return String containing the display name of this operation.
	 */
	public String getDisplayName() {
		return displayName;
	}


	/**
	 * This function sets the display name of this operation.
	 * 
	 * @param String to be set for this operations display name.
	 */
	public void setLongName(String displayName) {
		this.displayName = displayName;
	}


	/**
	 * This function retrieves the operations options.
	 * 
	 * @return List of operation options.
	 */
	public List<OperationOption> getOptions() {
		return options;
	}


	/**
	 * This function sets the operations option with the parameter given.
	 * 
	 * @param List of operation options.
	 */
	public void setOption(List<OperationOption> options) {
		this.options = options;
	}
	
	/**
	 * This function generates a description of the operation.
	 * 
	 * @return String containing a description of the operation.
	 */
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		// The name is used only when the display name is null or empty.
		if(displayName != null && displayName.length() != 0){
			sb.append(displayName);
		} else {
			sb.append(name);
		}
		StringBuilder operationOption = new StringBuilder();
		Iterator<OperationOption> iterator = options.iterator();
		while (iterator.hasNext()){
			String option = iterator.next().toString();
			if (option != null && option.length() > 0) 
				operationOption.append(option);
			// The separator follows every element but the last, even when that element's text was
			// empty.
			if (iterator.hasNext())
				operationOption.append(", ");
		}
		// Parentheses are written only when some option text is non-blank, e.g. "INDEX (RANGE
		// SCAN)".
		if (!operationOption.toString().trim().equals("")) {
			sb.append(" (");sb.append(operationOption.toString());sb.append(")");
		}
		return sb.toString();
	}
	
	/**
	 * Joins the non-empty option texts with ", ", e.g. "A", "", "B" gives "A, B"; no options gives
	 * "".
	 */
	public String getOptionsDescription(){
		StringBuffer sb = new StringBuffer();
		for(OperationOption o : options){
			String option = o.toString();
			if(option != null && option.length() > 0){
				sb.append(option).append(", ");
			}
		}
		if(sb.length() > 0){
			// Removes the ", " left after the last option.
			sb.delete(sb.length()-2, sb.length());
		}
		return sb.toString();
	}
}
