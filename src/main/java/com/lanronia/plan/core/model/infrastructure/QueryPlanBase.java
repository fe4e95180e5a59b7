package com.lanronia.plan.core.model.infrastructure;

import com.lanronia.plan.core.model.BindVariables;
import com.lanronia.plan.core.model.PlanStep;
import com.lanronia.plan.core.model.QueryPlan;

import java.util.Collection;

import org.apache.commons.lang.ObjectUtils;

/**
 * This class represents the query plan base.
 * 
 *
 */
public class QueryPlanBase implements QueryPlan {

	/**
	 * A null root means no plan. clearPlan sets it, and the methods below then report false or 0.
	 */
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
		// A null plan never matches, but two plans whose roots are both null do.
		return queryPlan != null && compareSteps(root, queryPlan.getPlanStepRoot());
		
	}

	/**
	 * Compares two step trees: the same operations (with their options) on the
	 * same objects, children in the same order; costs aside.
	 */
	private static boolean compareSteps(PlanStep step, PlanStep other){
		if(step == null || other == null){
			return step == other;
		}
		// Operations are compared by their toString text, so display name and options count; a
		// null operation becomes "null". Object type and cost are not compared.
		if(!ObjectUtils.equals(String.valueOf(step.getOperation()), String.valueOf(other.getOperation()))
				|| !ObjectUtils.equals(step.getObjectOwner(), other.getObjectOwner())
				|| !ObjectUtils.equals(step.getObjectName(), other.getObjectName())
				|| step.getChildren().size() != other.getChildren().size()){
			return false;
		}
		// The child counts are already equal, so children can be matched pairwise in order.
		for(int i = 0; i < step.getChildren().size(); i++){
			if(!compareSteps(step.getChildren().get(i), other.getChildren().get(i))){
				return false;
			}
		}
		return true;
	}

	@Override
	public float getCost(){
		float cost = 0;
		if(root != null){
			// The root's total cost must be set; unboxing a null Float throws a
			// NullPointerException.
			cost = root.getTotalCost();
		}
		return cost;
	}

	@Override
	public int getNumberOfSteps(){
		int numberOfSteps = 0;
		if(root != null){
			// The +1 counts the root itself; a root with 4 descendants gives 5 steps.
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
		// Null until setBindVariables is called; the collection is stored and returned as given.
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
