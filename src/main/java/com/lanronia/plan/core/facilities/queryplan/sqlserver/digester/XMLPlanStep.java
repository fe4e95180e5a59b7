/*
 * Holds the data parsed for one step of a query plan: its id and the id of its parent step, which
 * together link steps into a tree, plus operator names, cost, statement type and the object the
 * step works on. Values are filled in through the setters, and any further key/value details go
 * into a map. The nested object record is filled once through its constructor and has no setters.
 */
package com.lanronia.plan.core.facilities.queryplan.sqlserver.digester;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a step class used to contain information needed from the showPlan XML needed for plan tree traversal and UI population.
 * 
 */
public class XMLPlanStep
{
	private int id;
	/**
	 * Like every int field here, this reads 0 until its setter is called.
	 */
	private int parentId;
	private String physicalOp;
	private String logicalOp;
	/**
	 * The cost is kept as the raw text, not parsed into a number.
	 */
	private String totalSubtreeCost;
	private String stmtType;
	private StepObjectInfo object;
	//<key, element>
	private Map<String, Object> extraInfo = new HashMap<String, Object>();

	public void setPhysicalOp(String physicalOp)
	{
		this.physicalOp = physicalOp;
	}
	
	public String getPhysicalOp()
	{
		return physicalOp;
	}
	
	public void setLogicalOp(String logicalOp)
	{
		this.logicalOp = logicalOp;
	}
	
	public String getLogicalOp()
	{
		return logicalOp;
	}
	
	public void setTotalSubtreeCost(String totalSubtreeCost)
	{
		this.totalSubtreeCost = totalSubtreeCost;
	}
	
	public String getTotalSubtreeCost()
	{
		return totalSubtreeCost;
	}
	
	public void setId(int id)
	{
		this.id = id;
	}
	
	public int getId()
	{
		return id;
	}
	
	public void setParentId(int parentId)
	{
		this.parentId = parentId;
	}
	
	public int getParentId()
	{
		return parentId;
	}
	
	public void addExtraInfo(String key, Object obj)
	{
		extraInfo.put(key, obj);
	}
	
	/**
	 * Returns the map itself, not a copy, so a caller's changes show up in this step.
	 */
	public Map<String, Object> getExtraInfo()
	{
		return extraInfo;
	}

	public void setStmtType(String stmtType) 
	{
		this.stmtType = stmtType;
	}

	public String getStmtType() 
	{
		return stmtType;
	}
	
	public void setStepObject(StepObjectInfo object)
	{
		this.object = object;
	}
	
	public StepObjectInfo getStepObject()
	{
		return object;
	}
	
	/**
	 * Represents the step object, the object that a step operates on.<br/>
	 * 
	 */
	public class StepObjectInfo
	{
		private String server;
		private String db;
		private String schema;
		private String table;
		private String index;
		private boolean filtered;		
		private String alias;
		/**
		 * Unlike the primitive filtered flag, this can be null when no reference id was given.
		 */
		private Integer tableReferenceId;
		private String indexKind;
		
		public StepObjectInfo(String server, String db, String schema, String table,
				String index, boolean filtered, String alias, Integer tableReferenceId, String indexKind)
		{
			this.server = server;
			this.db = db;
			this.schema = schema;
			this.table = table;
			this.index = index;
			this.filtered = filtered;
			this.alias = alias;
			this.tableReferenceId = tableReferenceId;
			this.indexKind = indexKind;
		}
		
		public String getServer() {
			return server;
		}

		public String getDb() {
			return db;
		}

		public String getSchema() {
			return schema;
		}

		public String getTable() {
			return table;
		}

		public String getIndex() {
			return index;
		}

		public boolean isFiltered() 
		{
			return filtered;
		}
		
		public String getAlias() {
			return alias;
		}

		public Integer getTableReferenceId() {
			return tableReferenceId;
		}

		public String getIndexKind() {
			return indexKind;
		}
	}

}
