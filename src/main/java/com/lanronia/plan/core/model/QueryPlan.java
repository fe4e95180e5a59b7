/*
 * A query plan: root step, cost, step count, query text, bind variables and source, with calls to
 * clear the plan or compare it to another.
 */
package com.lanronia.plan.core.model;

import java.util.Collection;

/**
 * This class represents the query plan.
 * 
 *
 */
public interface QueryPlan {
	
	public boolean getPlanExists();
	
	public PlanStep getPlanStepRoot();	
	
	public float getCost();
	
	public int getNumberOfSteps();
	
	public void clearPlan();
	
	public boolean compare(QueryPlan queryPlan);
	
	public String getQuery();
	
	public Collection<BindVariables> getBindVariables();
	
	public String getOtherXml();
	
	public String getSource();
	

}
