package com.lanronia.plan.core.facilities.queryplan;

import com.lanronia.plan.core.model.CaseContext;
import com.lanronia.plan.core.model.PlanMetadata;
import com.lanronia.plan.core.model.PlanTableColumn;
import com.lanronia.plan.core.model.QueryPlan;
import com.lanronia.sql.model.infrastructure.EnumCharacterSet;
import com.lanronia.sql.model.infrastructure.EnumParserVersion;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * PlanGenerator defines how a generator of query plans should behave.
 */
public interface PlanGenerator {
	
	/**
	 * Keys for the optional params map passed to plan generation.
	 */
	public enum Param {
		PARSING_USER, SQL_ID, CHILD_NUMBER, INITIAL_STMT
	}
	
	/**
	 * @param query the SQL text containing one or more statements
	 * @return the query plans generated for the statements in the query
	 */
	public List<QueryPlan> generatePlans(String query,
			List<String> sessionsOnStatements, List<String> sessionOffStatements,
			Map<Param, String> params) throws SQLException;

	/**
	 * Generates the plan for a single statement, running the session-on statements before it and
	 * the session-off statements after it.
	 */
	public QueryPlan generatePlan(String query, 
			List<String> sessionsOnStatements, List<String> sessionOffStatements,
			Map<Param, String> params) throws SQLException;
	
	/**
	 * With isFilePath true the first argument is read as a file in charSet; otherwise it is the
	 * SQL text itself.
	 */
	public List<QueryPlan> generatePlans(String queryOrFilePath, boolean isFilePath, EnumCharacterSet charSet) throws SQLException;
	
	public PlanMetadata[] getPlansMetadata(CaseContext[] casePkgs, Connection connection, Map<Param, String> params) throws SQLException;
	
	/**
	 * Number of extra information columns shown by default.
	 */
	public int getExtraInformationShownColumnCount();
	
	public int getExtendedInformationShownColumnCount();
	
	public PlanTableColumn[] getExtraInfoColumns();

	public List<PlanTableColumn> getExtendedInfoColumns();

	public EnumParserVersion getParserVersion();
	
}
