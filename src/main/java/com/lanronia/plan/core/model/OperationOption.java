package com.lanronia.plan.core.model;

/**
 * This class represents an option of a plan operation.
 * 
 *
 */
public class OperationOption {

	private String name;
	private String displayName;

	/**
	 * Constructor that builds an option with the input parameters.
	 * 
	 * @param String containing the name for the option.
	 * @param String containing the display name of the option.
	 */
	public OperationOption(String name, String displayName) {
		this.name = name;
		this.displayName = displayName;
	}

	/**
	 * @return the display name if set, else the name.
	 */
	@Override
	public String toString() {
		if (displayName != null && displayName.length() != 0) {
			return displayName;
		}
		return name;
	}
}
