/*
 * Read-only view of one node in a plan tree: its operation, the object it acts on, its cost, child
 * steps and two maps of extra data, plus text descriptions built from them.
 */
package com.lanronia.plan.core.model;

import java.util.List;
import java.util.Map;

/**
 * This class represents the plan step.
 * 
 *
 */
public interface PlanStep {
	
	public int getId();
	
	public Operation getOperation();
	
	public String getObjectName();
	
	public String getObjectOwner();
	
	public String getObjectType();
	
	public List<PlanStep> getChildren();	
	
	public Map<String, Object> getExtraInformation();
	
	public Map<String, Object> getExtendedInformation();
	
	public int getNumberofChildren();
	
	public Float getTotalCost();
	
	public String getDescription();
	
	public String getDetailedDescription();
	
	public String getDetailedExtraInformation();

}
