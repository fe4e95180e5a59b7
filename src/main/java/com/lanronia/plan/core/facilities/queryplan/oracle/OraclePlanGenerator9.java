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
		// This runs after super(...), so the value 5 replaces any count the superclass constructor
		// assigned.
		this.extraInformationShownColumnCount = 5;
	}

	/**
	 * Obtains the query used to create EXPLAIN_PLAN table.
	 * @return A create query with the proper table name
	 */
	protected String getCreateExplainPlanQuery() {
		// MessageFormat puts the plan table name in place of {0}. A single quote in the resource
		// text is a MessageFormat quote character and must be doubled to reach the SQL.
		return MessageFormat.format(OracleResourceBundle.getString("ExplainPlanCreateTable9"), new Object[] {
				EXPLAIN_PLAN_TABLE
		});
	}

	/**
	 * Obtains the query used to read records from EXPLAIN_PLAN
	 * @return The query.
	 */
	protected String getSelectExplainPlanTableQuery() {
		return OracleResourceBundle.getString("ExplainPlanReadQuery9");
	}
	
	/**
	 * Retrieves the query to read the records from V$SQL_PLAN
	 * @return The query
	 */
	protected String getVSQLPLANQuery() {
		return OracleResourceBundle.getString("V_SQL_PLAN_9");
	}
	
	/**
	 * Obtains the query to read a plan with no child number.
	 * @return The query
	 */
	protected String getVSQLPLANNoChildQuery() {
		return OracleResourceBundle.getString("V_SQL_PLAN_9_NOCHILD");
	}
	
	/**
	 * Obtains the column name string, used when showing plan details
	 * @return The column names
	 */
	protected String getColumnsString() {
		return OracleResourceBundle.getString("ExplainPlanExtraInformationNames9");
	}
	
	/**
	 * Obtains the column name label string, used when showing plan details
	 * @return The column labels
	 */
	protected String getColumnsLabelString() {
		return OracleResourceBundle.getString("ExplainPlanExtraInformationLabels9");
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
		// isEmpty is true for both null and "", so a missing child number selects the one-argument
		// text. A null SQL_ID is rendered by MessageFormat as "null".
		if (StringUtils.isEmpty(childNumber)) {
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
