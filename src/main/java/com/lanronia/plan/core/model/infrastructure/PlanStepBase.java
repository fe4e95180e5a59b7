/*
 * Mutable plan-step node: setters fill in the operation, object fields, cost and id, while the
 * getters hand back the children list and both info maps themselves for callers to fill.
 * getNumberofChildren walks the subtree recursively, and getDescription formats object, operation
 * and cost through a localized pattern that the detailed methods extend with the extra entries.
 */
package com.lanronia.plan.core.model.infrastructure;

import com.lanronia.plan.core.core.oracle.OracleResourceBundle;
import com.lanronia.plan.core.model.Operation;
import com.lanronia.plan.core.model.PlanStep;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents the basic plan step.
 * 
 *
 */
public class PlanStepBase implements PlanStep {
	private Operation operation;
	
	private String objectOwner;
	private Float totalStepCost;
	private String objectName;
	
	private String objectType;
	
	private List<PlanStep> children = new ArrayList<PlanStep>();
	/**
	 * LinkedHashMap keeps insertion order, so the detailed descriptions list entries in the order
	 * they were put.
	 */
	private Map<String, Object> extraInformation = new LinkedHashMap<String, Object>();
	private Map<String, Object> extendedInformation = new LinkedHashMap<String, Object>();
	private int id;

	@Override
	public int getId() {
		return id;
	}
	/**
	 * Sets the plan step ID
	 * @param id
	 */
	public void setId(int id){
		this.id = id;
	}
	
	@Override
	public List<PlanStep> getChildren() {
		return children;
	}

	@Override
	public Map<String, Object> getExtraInformation() {
		return extraInformation;
	}
	
	@Override
	public Map<String, Object> getExtendedInformation(){
		return extendedInformation;
	}

	@Override
	public Operation getOperation() {
		return operation;
	}
	
	/**
	 * Set the plan step Operation
	 * @param operation
	 */
	public void setOperation(Operation operation){
		this.operation = operation;
	}
	
	@Override
	public String getObjectName() {
		return objectName;
	}
	
	/**
	 * Set the plan Step Object Name
	 * @param name
	 */
	public void setObjectName(String name){
		this.objectName = name;
	}
	
	@Override
	public String getObjectOwner() {
		return objectOwner;
	}
	
	/**
	 * Set the plan step object owner
	 * @param objectOwner
	 */
	public void setObjectOwner(String objectOwner){
		this.objectOwner = objectOwner;
	}
	
	@Override
	public String getObjectType() {
		return objectType;
	}
	
	/**
	 * Set the plan step object type
	 * @param objectType
	 */
	public void setObjectType(String objectType){
		this.objectType = objectType;
	}
	

	@Override
	public int getNumberofChildren() {
		// Counts every descendant, not just direct children: a step with two children, one of
		// which has three children, returns 2 + 3 = 5; the step itself is not counted.
		int numberofChildren = children.size();
		for (PlanStep child : children) 
			numberofChildren += child.getNumberofChildren();
		return numberofChildren;
	}

	@Override
	public String getDescription() {
		StringBuffer sb = new StringBuffer();
		// Owner is shown only together with a name: owner A and name B give A.B, a lone name stays
		// as is, and a lone owner gives nothing.
		if ((objectOwner != null) && (objectName != null)) sb.append(objectOwner).append(".").append(objectName);
		else if (objectName != null) sb.append(objectName);
		// The type is appended in parentheses only when a name was written, for example
		// A.B(TABLE).
		if ((objectType != null) && (sb.length() > 0)) sb.append("(").append(objectType).append(")");
		// Requires operation to be set; its text includes any options in parentheses.
		String operationDescription = operation.toString();
		// The pattern depends on whether any object text was built; the cost is passed as a Float
		// and may be null.
		if (sb.length() > 0) 
			return MessageFormat.format(OracleResourceBundle.getString("PlanStepDescriptionWithObject"), operationDescription, sb.toString(), totalStepCost);
		return MessageFormat.format(OracleResourceBundle.getString("PlanStepDescription"), operationDescription, totalStepCost);

	}

	@Override
	public String getDetailedDescription() {
		StringBuffer sb = new StringBuffer();
		sb.append(getDescription());

		// Entries with null values are skipped; each other entry goes on its own line as key:
		// value after the summary.
		for (String key : extraInformation.keySet()) {
			if (extraInformation.get(key) != null)
				sb.append("\n").append(key).append(": ").append(extraInformation.get(key).toString());
		}

		return sb.toString();
	}

	@Override
	public String getDetailedExtraInformation() {
		StringBuffer sb = new StringBuffer();

		for (String key : extraInformation.keySet()) {
			if (extraInformation.get(key) != null) {
				// The separator goes before every written entry but the first, so skipped nulls
				// leave no stray commas.
				if (sb.length() > 0) sb.append(", ");
				sb.append(key).append(": ").append(extraInformation.get(key).toString());
			}
		}

		return sb.toString();
	}

	@Override
	public Float getTotalCost() {
		return totalStepCost;
	}

	/**
	 * Set the total cost for the plan step
	 * @param totalCost
	 */
	public void setTotalCost(Float totalCost){
		this.totalStepCost = totalCost;
	}
	
}
