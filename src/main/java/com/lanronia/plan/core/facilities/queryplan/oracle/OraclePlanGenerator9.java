package com.lanronia.plan.core.facilities.queryplan.oracle;

import com.lanronia.plan.core.core.ConnectionManager;
import com.lanronia.plan.core.core.oracle.OracleResourceBundle;
import com.lanronia.plan.core.facilities.queryplan.PlanGenerator;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Query plan generator for Oracle 9, using the Oracle 9 specific queries.
 *
 */
public class OraclePlanGenerator9 extends OraclePlanGenerator {

	/**
	 * Initializes the class, and sets the column display count.
	 */
	public OraclePlanGenerator9(ConnectionManager connectionManager) {
		super(connectionManager);
		this.extraInformationShownColumnCount = 5;
	}

	/**
	 * Obtains the query used to create EXPLAIN_PLAN table.
	 * @return A create query with the proper table name
	 */
	protected String getCreateExplainPlanQuery() {
		String createQuery = OracleResourceBundle.getString("ExplainPlanCreateTable9");
		MessageFormat msgFormat = new MessageFormat(createQuery);
		String result = msgFormat.format(new Object[] {
				"LANRONIA_EXPLAIN_PLAN"
		});
		return result;
	}

	/**
	 * Obtains the query used to read records from EXPLAIN_PLAN
	 * @return The query.
	 */
	protected String getSelectExplainPlanTableQuery() {
		String query = OracleResourceBundle.getString("ExplainPlanReadQuery9");
		return query;
	}
	
	/**
	 * Retrieves the query to read the records from V$SQL_PLAN
	 * @return The query
	 */
	protected String getVSQLPLANQuery() {
		String statement = OracleResourceBundle.getString("V_SQL_PLAN_9");
		return statement;
	}
	
	/**
	 * Obtains the query to read a plan with no child number.
	 * @return The query
	 */
	protected String getVSQLPLANNoChildQuery() {
		String statement = OracleResourceBundle.getString("V_SQL_PLAN_9_NOCHILD");
		return statement;
	}
	
	/**
	 * Obtains the column name string, used when showing plan details
	 * @return The column names
	 */
	protected String getColumnsString() {
		String columnNamesString = OracleResourceBundle.getString("ExplainPlanExtraInformationNames9");
		return columnNamesString;
	}
	
	/**
	 * Obtains the column name label string, used when showing plan details
	 * @return The column labels
	 */
	protected String getColumnsLabelString() {
		String columnLabel = OracleResourceBundle.getString("ExplainPlanExtraInformationLabels9");
		return columnLabel;
	}
	
	/**
	 * Obtains the 'plan source' descriptive text associated with a general
	 * query plan designated by {@code params}.
	 * 
	 * @param params
	 *            a {@link Map} of {@link PlanGenerator.Param}s, which will provide necessary
	 *            information to generate this label text, if necessary
	 * @return the plan source text
	 */
	protected String getVSQLSourceString(Map<PlanGenerator.Param, String> params) {
		String childNumber = params.get(PlanGenerator.Param.CHILD_NUMBER);
		String result;
		boolean noChild = false;
		if (StringUtils.isEmpty(childNumber)) {
			noChild = true;
		}
		if (noChild) {
			result = MessageFormat.format(OracleResourceBundle
					.getString("PlanSource9_1"), new Object[] { params
					.get(PlanGenerator.Param.SQL_ID) });
		} else {
			result = MessageFormat.format(OracleResourceBundle
					.getString("PlanSource9_2"), new Object[] {
					params.get(PlanGenerator.Param.SQL_ID), childNumber });
		}
		return result;
	}
}
