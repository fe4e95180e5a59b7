package com.lanronia.plan.core.model;

import com.lanronia.dbconnection.utils.EnumTypeBase;

/**
 * This class represents plan types.
 * 
 *
 */
public final class EnumPlanTypes extends EnumTypeBase {
	
	/**
	 * Serial version identifier.
	 * 
	 */
	private static final long serialVersionUID = 4818340905003271536L;
	
	/**
	 * Each constant is the single shared instance for its plan type, with its own integer and name
	 * handed to EnumTypeBase.
	 */
	public static final EnumPlanTypes DO_NOT_ADD_HINT = new EnumPlanTypes(1, "DoNotAddHint");
	public static final EnumPlanTypes RULE_PLAN = new EnumPlanTypes(2, "RulePlan");
	public static final EnumPlanTypes FIRST_ROW_PLAN = new EnumPlanTypes(3, "FirstRowPlan");
	public static final EnumPlanTypes ALL_ROWS_PLAN = new EnumPlanTypes(4, "AllRowsPlan");
	public static final EnumPlanTypes HINTS_PLAN = new EnumPlanTypes(5, "HintsPlan");
	public static final EnumPlanTypes CHOOSE_PLAN = new EnumPlanTypes(6, "ChoosePlan");
	
	/**
	 * Constructor for a plan type enumerated type.
	 * 
	 * @param enumerationTypeInteger an integer associated with this plan type.
	 * @param enumerationTypeString a string containing the name of the plan type.
	 */
	protected EnumPlanTypes(int enumerationTypeInteger, String enumerationTypeString){
		super(enumerationTypeInteger, enumerationTypeString);
	}
	
}
