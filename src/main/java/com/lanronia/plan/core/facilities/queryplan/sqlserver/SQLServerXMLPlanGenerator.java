/*
 * Builds SQL Server query plans and plan summaries. It fills a resource-bundle query template with
 * setup statements, the target SQL and cleanup statements, then reads an XML plan from column 3 of
 * each later result set. An XMLPlanDigester, built with the statement text to match, turns each
 * XML value into a map, and the first map whose PLAN_FOUND entry is true supplies the steps.
 * getPlansMetadata flattens those steps into index-aligned operation and cost lists plus scanned
 * tables, while generatePlan rebuilds them into a PlanStep tree; both run with auto-commit off and
 * roll back after reading.
 */
package com.lanronia.plan.core.facilities.queryplan.sqlserver;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.plan.core.core.ConnectionManager;
import com.lanronia.plan.core.core.sqlserver.SQLServerResourceBundle;
import com.lanronia.plan.core.facilities.queryplan.PlanGenerator;
import com.lanronia.plan.core.facilities.queryplan.core.PlanGeneratorBase;
import com.lanronia.plan.core.facilities.queryplan.sqlserver.digester.XMLPlanDigester;
import com.lanronia.plan.core.facilities.queryplan.sqlserver.digester.XMLPlanStep;
import com.lanronia.plan.core.facilities.queryplan.sqlserver.digester.XMLPlanStrings;
import com.lanronia.plan.core.model.CaseContext;
import com.lanronia.plan.core.model.Operation;
import com.lanronia.plan.core.model.OperationOption;
import com.lanronia.plan.core.model.PlanMetadata;
import com.lanronia.plan.core.model.PlanStep;
import com.lanronia.plan.core.model.QueryPlan;
import com.lanronia.plan.core.model.infrastructure.PlanStepBase;
import com.lanronia.plan.core.model.infrastructure.QueryPlanBase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Plan generator for SQL Server based on XML query plan output.
 *
 */
public class SQLServerXMLPlanGenerator extends PlanGeneratorBase {

	/**
	 * Statement type that marks an operator row; only such rows use the physical operator, object
	 * info and extra information.
	 */
	protected static final String PLAN_ROW = "PLAN_ROW";
	/**
	 * MessageFormat pattern for non-operator steps, e.g. a statement type of SELECT becomes
	 * "SELECT STATEMENT".
	 */
	protected static final String STATEMENT_STEP = "{0} STATEMENT";

	public SQLServerXMLPlanGenerator(ConnectionManager connectionManager) {
		super(connectionManager);
	}

	/**
	 * addStep pairs these names by index with XMLPlanStrings.getExtraInformationKeys(), so the
	 * bundle list must follow the same order and be at least as long.
	 */
	protected String[] getExtraInformationColumns() {
		return SQLServerResourceBundle.getString("ExplainPlanExtraInformationNames").split(",");
	}

	@Override
	protected String getColumnsString() {
		return SQLServerResourceBundle.getString("ExplainPlanExtraInformationNames");
	}

	@Override
	@Deprecated
	protected String getColumnsLabelString() {
		return SQLServerResourceBundle.getString("ExplainPlanExtraInformationLabels");
	}

	/**
	 * Returns an array parallel to cases, or null when cases is null; a slot stays null for a null
	 * case or a case whose plan was not found. One Statement serves every case, and the caller's
	 * auto-commit setting is restored in finally.
	 */
	@Override
	public PlanMetadata[] getPlansMetadata(CaseContext[] cases, Connection connection, Map<PlanGenerator.Param, String> params) throws SQLException {

		if (cases == null) {
			return null;
		}

		EnumServerType type = connectionManager.getServerType();
		boolean autoCommit = connection.getAutoCommit();
		Statement statement = null;
		PlanMetadata[] planMetadata = new PlanMetadata[cases.length];

		try {

			connection.setAutoCommit(false);

			statement = connection.createStatement();

			for (int i = 0; i < cases.length; i++) {
				if (cases[i] != null) {
					planMetadata[i] = getPlanMetadata(connection, type, statement, cases[i]);
				}
			}
		} finally {
			statement.close();
			connection.setAutoCommit(autoCommit);
		}

		return planMetadata;
	}

	/**
	 * On any exception this rolls back, runs the cleanup statements directly, commits and does not
	 * rethrow, returning the metadata built so far, which is null unless the failure came after it
	 * was set.
	 */
	@SuppressWarnings("unchecked")
	protected PlanMetadata getPlanMetadata(final Connection connection, final EnumServerType type, final Statement statement, final CaseContext context)
			throws SQLException {
		String planRowQuery = MessageFormat.format(SQLServerResourceBundle.getString("XMLPlanQuery"),
				concat(prepareContextChangeStatements(context.getSetupStatements(), type)), context.getStatement(),
				concat(prepareContextChangeStatements(context.getCleanupStatements(), type)));
		ResultSet rs = null;
		PlanMetadata metadata = null;

		try {
			// The digester matches against the initial statement when one is set, otherwise
			// against the statement itself.
			String statementToMatch = StringUtils.isNotEmpty(context.getInitialStatement()) ? context.getInitialStatement() : context.getStatement();
			XMLPlanDigester digester = new XMLPlanDigester(statementToMatch);

			// The first result of execute is never read, because each loop pass calls
			// getMoreResults before getResultSet.
			statement.execute(planRowQuery);

			boolean planFound;
			// Stops at the first result set that yields metadata, or when no result sets remain.
			while (statement.getMoreResults() && metadata == null) {
				rs = statement.getResultSet();
				planFound = false;
				while (!planFound && rs.next()) {
					// Rows are digested one by one until one reports PLAN_FOUND; later rows in
					// that result set are not read.
					Map<String, Object> statements = digester.load(rs.getClob(3).getCharacterStream());
					planFound = Boolean.TRUE.equals(statements.get(XMLPlanStrings.PLAN_FOUND));
					if (planFound) {
						List<XMLPlanStep> steps = getPlanSteps(statements);
						List<String> operations = new LinkedList<String>();
						List<Float> costs = new LinkedList<Float>();
						List<PlanMetadata.Table> tables = new LinkedList<PlanMetadata.Table>();

						// Steps arrive in id order, so the nth operation and the nth cost describe
						// the same step.
						for (XMLPlanStep currentStep : steps) {
							String op = currentStep.getStmtType();
							// Operator rows report their physical operator; with object info it
							// may gain database, schema and index suffixes and contribute a
							// scanned table.
							if (PLAN_ROW.equalsIgnoreCase(op)) {
								op = currentStep.getPhysicalOp();
								XMLPlanStep.StepObjectInfo info = currentStep.getStepObject();
								if (info != null) {
									ObjectInfo objectInfo = new ObjectInfo(op, info);
									if (objectInfo.getScannedTable() != null)
										tables.add(objectInfo.getScannedTable());
									operations.add(objectInfo.getUpdatedOperation());
								} else {
									operations.add(op);
								}
							} else {
								operations.add(op);
							}
							// Rounded to four places, e.g. 0.0032831 becomes 0.0033.
							Float cost = Float.valueOf(currentStep.getTotalSubtreeCost());
							if (cost != null) {
								cost = (float) roundDouble(cost, 4);
							}
							costs.add(cost);
						}

						metadata = new PlanMetadata(costs, operations, tables);
					}
				}
			}
			// Discards whatever the template query did, whether or not a plan was found.
			connection.rollback();
		} catch (Exception e) {
			connection.rollback();
			executeContextChangeStatements(prepareContextChangeStatements(context.getCleanupStatements(), type, false), statement);
			connection.commit();
		}

		return metadata;
	}

	/**
	 * Gets XMLPlanStep objects from argument.
	 * 
	 * @param statements
	 *            as <code>Map<String, Object></code>
	 * 
	 * @return <code>List</code> of XMLPlanStep from statements
	 */
	private List<XMLPlanStep> getPlanSteps(Map<String, Object> statements) {
		// Keeps only map values that are XMLPlanStep, so entries such as the PLAN_FOUND flag drop
		// out; null or empty input gives an empty list.
		List<XMLPlanStep> planSteps = new ArrayList<XMLPlanStep>();

		if (statements == null || statements.isEmpty()) {
			return planSteps;
		}

		Collection<Object> values = statements.values();
		for (Object value : values) {
			if (value instanceof XMLPlanStep) {
				planSteps.add((XMLPlanStep) value);
			}
		}

		// sort planSteps by their Ids
		Collections.sort(planSteps, new Comparator<XMLPlanStep>() {
			public int compare(XMLPlanStep a, XMLPlanStep b) {
				// Ascending ids matter to generatePlan, which takes the first step as the tree
				// root and expects each child after its parent.
				return a.getId() - b.getId();
			}
		});

		return planSteps;
	}

	/**
	 * Scales, rounds to the nearest long and scales back, e.g. 1.23456f with 4 places gives
	 * 12345.6, then 12346, then 1.2346.
	 */
	protected static double roundDouble(float f, int places) {

		return Math.round(f * Math.pow(10, places)) / Math.pow(10, places);
	}

	/**
	 * Concatenate a list of statements(string buffer). Each statement is separated by a newline.
	 * 
	 * @param statements
	 *            a list off statements
	 * 
	 * @return concantenated statements
	 */
	private String concat(final List<String> statements) {
		StringBuilder sb = new StringBuilder();

		// Each statement is followed by a newline, and a semicolon is added only when something
		// was appended: ["A","B"] gives "A\nB\n;", while a null or empty list gives "".
		if (statements != null) {
			for (String stmt : statements) {
				sb.append(stmt + "\n");
			}

		}

		if (StringUtils.isNotEmpty(sb.toString())) {
			sb.append(";");
		}

		return sb.toString();

	}

	/**
	 * Unlike getPlanMetadata, passes setup and cleanup statements to the template unprepared and
	 * uses its own connection, which is always closed. Returns null when no plan is found; on
	 * failure it rolls back, runs cleanup, commits and rethrows, wrapping non-SQL exceptions in
	 * SQLException.
	 */
	@Override
	public QueryPlan generatePlan(final String sql, List<String> setupStatements, List<String> cleanupStatements, Map<PlanGenerator.Param, String> params)
			throws SQLException {

		String planRowQuery = MessageFormat.format(SQLServerResourceBundle.getString("XMLPlanQuery"), concat(setupStatements), sql, concat(cleanupStatements));
		Connection con = connectionManager.getConnection();
		con.setAutoCommit(false);
		Statement stmt = null;
		ResultSet rs = null;
		QueryPlanBase queryPlan = null;

		try {
			// A non-empty INITIAL_STMT parameter takes precedence over sql as the text to match.
			String statementToMatch = params != null && StringUtils.isNotEmpty(params.get(PlanGenerator.Param.INITIAL_STMT)) ? params.get(PlanGenerator.Param.INITIAL_STMT) : sql;
			XMLPlanDigester digester = new XMLPlanDigester(statementToMatch);

			stmt = con.createStatement();
			stmt.execute(planRowQuery);

			boolean planFound;
			// Unlike getPlanMetadata, reads every remaining result set, so a plan found later
			// replaces an earlier queryPlan.
			while (stmt.getMoreResults()) {
				rs = stmt.getResultSet();
				planFound = false;
				while (!planFound && rs.next()) {
					Map<String, Object> statements = digester.load(rs.getClob(3).getCharacterStream()); // XML output col
					planFound = Boolean.TRUE.equals(statements.get(XMLPlanStrings.PLAN_FOUND));
					if (planFound) {
						List<PlanStep> steps = new ArrayList<PlanStep>();

						// list head is head of plan tree
						Iterator<XMLPlanStep> it = getPlanSteps(statements).iterator();
						// Each addStep call consumes one step and every directly following step
						// that descends from it.
						while (it.hasNext()) {
							addStep(it, it.next(), steps);
						}

						// The first step added is the root; with no steps, get(0) throws and the
						// catch reports it as an SQLException.
						queryPlan = new QueryPlanBase(steps.get(0));
						con.rollback();
					}
				}
			}
		} catch (Exception e) {
			con.rollback();
			// Cleanup is prepared with the fixed SQLSERVER type, as no server type is looked up
			// here.
			executeContextChangeStatements(prepareContextChangeStatements(cleanupStatements, EnumServerType.SQLSERVER, false), stmt);
			con.commit();

			if (e instanceof SQLException) {
				throw (SQLException) e;
			}
			throw new SQLException(e);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			con.close();
		}

		return queryPlan;
	}

	/**
	 * Adds a plan step (recursively) and its children to the steps list.
	 * 
	 * @param it
	 *            Iterator over the sorted plan steps
	 * @param planStep
	 *            that will be added
	 * @param steps
	 *            to be populated
	 * 
	 * @return the next plan step that is not a child of the added step, or null
	 * @throws SQLException
	 */
	private XMLPlanStep addStep(Iterator<XMLPlanStep> it, XMLPlanStep planStep, List<PlanStep> steps) throws SQLException {

		PlanStepBase step = new PlanStepBase();
		XMLPlanStep childPlanStep = null;
		Operation operation = null;

		// Operator rows become their physical operator with the logical operator as an option;
		// other steps use the STATEMENT_STEP pattern.
		String operationString = planStep.getStmtType();
		if (PLAN_ROW.equalsIgnoreCase(operationString)) {
			operation = new Operation(planStep.getPhysicalOp(), "");
			operation.getOptions().add(new OperationOption(planStep.getLogicalOp(), ""));
		} else {
			operation = new Operation(MessageFormat.format(STATEMENT_STEP, operationString), "");
		}

		// extra information is only filled for plan rows
		if (PLAN_ROW.equalsIgnoreCase(operationString)) {
			Map<String, Object> ei = step.getExtraInformation();
			String[] keys = XMLPlanStrings.getExtraInformationKeys();
			String[] columns = getExtraInformationColumns();
			// Each extra-information key i is stored under display column i.
			for (int i = 0; i < keys.length; i++) {
				ei.put(columns[i], planStep.getExtraInfo().get(keys[i]));
			}

		}

		step.setOperation(operation);
		step.setId(planStep.getId());
		step.setObjectType(operationString);
		// Unlike getPlanMetadata, the cost is stored unrounded.
		step.setTotalCost(Float.valueOf(planStep.getTotalSubtreeCost()));

		steps.add(step);

		// Takes the next step in id order as the first candidate child.
		if (it.hasNext()) {
			childPlanStep = it.next();
		}

		while (childPlanStep != null) {

			int parentId = childPlanStep.getParentId();

			// not a child of the current step; hand it back to the caller
			if (step.getId() != parentId) {
				break;
			}

			// Example: ids 0,1,2,3 with parents none,0,1,0. addStep(0) recurses into 1, then 1
			// into 2; step 2 pulls 3, whose parent is not 2, and returns it. Step 1 also returns
			// 3, and step 0 accepts it as its child.
			childPlanStep = addStep(it, childPlanStep, step.getChildren());
		}

		return childPlanStep;
	}

	@Override
	// not implemented for SQL Server
	protected QueryPlan generatePlan(final Connection connection, final String sql, Map<PlanGenerator.Param, String> params) throws SQLException {
		// Always returns null; plans come only from the public generatePlan.
		return null;
	}

	/**
	 * Extracts key information from XMLPlanStep.StepObjectInfo.
	 * Immutable.
	 * 
	 * @see XMLPlanStep.StepObjectInfo
	 */
	private static final class ObjectInfo {
		private static final String SEPARATOR = "--";
		private String updatedOperation;
		private PlanMetadata.Table scannedTable;

		/**
		 * Constructor.
		 * 
		 * @param updatedOperation optionally modified by this object
		 * @param obj source of operation information
		 */
		private ObjectInfo(String updatedOperation, XMLPlanStep.StepObjectInfo obj) {
			// The case-sensitive match turns "Index Seek" into "Index Seek--db--schema--index";
			// "Clustered Index Scan" gets both the suffix and a scanned table.
			if (updatedOperation.contains("Index")) {
				this.updatedOperation = updatedOperation.concat(SEPARATOR).concat(obj.getDb()).concat(SEPARATOR).concat(obj.getSchema()).concat(SEPARATOR)
						.concat(obj.getIndex());
			} else {
				this.updatedOperation = updatedOperation;
			}
			// Operators without "Scan" leave scannedTable null, so getPlanMetadata adds no table
			// for them.
			if (updatedOperation.contains("Scan")) {
				this.scannedTable = new PlanMetadata.Table(obj.getDb(), obj.getSchema(), obj.getTable());
			}
		}

		/**
		 * @return scannedTable
		 */
		public PlanMetadata.Table getScannedTable() {
			return scannedTable;
		}

		/**
		 * @return updatedOperation
		 */
		public String getUpdatedOperation() {
			return updatedOperation;
		}
	}
}
