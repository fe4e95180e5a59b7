package com.lanronia.plan.core.model.infrastructure;

import com.lanronia.plan.core.model.BindVariables;
import com.lanronia.plan.core.model.PlanStep;
import com.lanronia.plan.core.model.QueryPlan;

import java.util.Collection;

/**
 * This class represents the query plan base.
 * 
 *
 */
public class QueryPlanBase implements QueryPlan {

	private PlanStep root = null;
	private String query;

	private Collection<BindVariables> bindVariables;

	private String otherXml;
	
	private String source;
	
	/**
	 * Constructor for a query plan that sets the conditions given.
	 * 
	 * @param root a plan step with the starting step for the plan.
	 */
	public QueryPlanBase(PlanStep root){
		this.root = root;
	}
	
	@Override
	public void clearPlan(){
		this.root = null;
	}
	@Override
	public boolean compare(QueryPlan queryPlan){
		return false;
		
	}

	@Override
	public float getCost(){
		float cost = 0;
		if(root != null){
			cost = root.getTotalCost();
		}
		return cost;
	}

	@Override
	public int getNumberOfSteps(){
		int numberOfSteps = 0;
		if(root != null){
			numberOfSteps = root.getNumberofChildren() + 1;
		}
		return numberOfSteps;
	}

	@Override
	public boolean getPlanExists(){
		return (root != null);
	}

	@Override
	public PlanStep getPlanStepRoot(){
		return root;
	}

	@Override
	public String getQuery(){
		return this.query;
	}

	/**
	 * Sets the query for this query plan.
	 * 
	 * @param query a string containing the SQL statement to be set.
	 */
	public void setQuery(String query){
		this.query = query;
	}

	@Override
	public Collection<BindVariables> getBindVariables() {
		return bindVariables;
	}

	public void setBindVariables(Collection<BindVariables> bindVariables){
		this.bindVariables = bindVariables;
	}
	
	
	@Override
	public String getOtherXml() {
		return otherXml;
	}


	public void setOtherXml(String otherXml) {
		this.otherXml = otherXml;
	}
	/**
	 * Set where the Query Plan came from
	 * @param source
	 */
	public void setSource(String source){
		this.source = source;
	}
	@Override
	public String getSource() {
		return source;
	}
	


}
