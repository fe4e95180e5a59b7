package com.lanronia.plan.core.model.db2;

import com.lanronia.dbconnection.utils.EnumTypeBase;

/**
 * This class represents the type of DB2 objects.
 * 
 
 */
public final class EnumDB2ObjectType extends EnumTypeBase {


	/**
	 * Serial version identifier.
	 */
	private static final long serialVersionUID = -1026643356949268183L;
	
	/**
	 * The display name of the object type.
	 */
	private final String displayName;
	
	/**
	 * Enumeration type representing an index.
	 */
	public static final EnumDB2ObjectType INDEX = new EnumDB2ObjectType(1, "IX","Index");
	
	/**
	 * Enumeration type representing a table.
	 */
	public static final EnumDB2ObjectType TABLE = new EnumDB2ObjectType(2, "TA", "Table");
	
	/**
	 * Enumeration type representing a table function.
	 */
	public static final EnumDB2ObjectType TABLE_FUNCTION = new EnumDB2ObjectType(3, "TF","Table Function");

	/***
	 * This constructor instantiates an DB2 object type for the input parameters.
	 * 
	 * @param enumerationTypeInteger an integer that identifies this type of object.
	 * @param enumerationTypeString a string containing the code of the object type.
	 * @param objectTypeString a string containing the display name of the object type.
	 */
	protected EnumDB2ObjectType(int enumerationTypeInteger, String enumerationTypeString, String objectTypeString){
		super(enumerationTypeInteger,enumerationTypeString);
		// The display name is held only by this class; EnumTypeBase receives the code.
		this.displayName = objectTypeString;
	}
	
	/**
	 * @return the display name of the object type.
	 */
	public String getDisplayName() {
		return displayName;
	}
	
}
