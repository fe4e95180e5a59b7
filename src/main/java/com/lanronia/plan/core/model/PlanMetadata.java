package com.lanronia.plan.core.model;

import java.util.List;

/**
 * This class represents the metadata of a plan: its operations, their costs
 * and the tables read by a full scan.
 * 
 *
 */
public class PlanMetadata {

	private List<Float> costs;
	private List<String> operations;
	private List<Table> tables;

	public PlanMetadata(List<Float> costs, List<String> operations) {
		this(costs, operations, null);
	}

	public PlanMetadata(List<Float> costs, List<String> operations,
			List<Table> tables) {
		this.costs = costs;
		this.operations = operations;
		this.tables = tables;
	}

	public List<Float> getCosts() {
		return costs;
	}

	public List<String> getOperations() {
		return operations;
	}

	public List<Table> getTables() {
		return tables;
	}

	/**
	 * A table read by a plan.
	 */
	public static class Table {

		private String catalog;
		private String schema;
		private String table;

		public Table(String owner, String table) {
			this(null, owner, table);
		}

		public Table(String catalog, String schema, String table) {
			this.catalog = catalog;
			this.schema = schema;
			this.table = table;
		}

		public String getCatalog() {
			return catalog;
		}

		public String getSchema() {
			return schema;
		}

		public String getTable() {
			return table;
		}
	}
}
