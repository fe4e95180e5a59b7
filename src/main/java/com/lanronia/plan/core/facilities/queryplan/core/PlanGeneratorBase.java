/*
 * Gives plan generators a shared flow: SQL text or a file is parsed into statements by a fragment
 * manager chosen from the parser version, and each non-blank statement is planned on its own
 * connection. For each statement, generatePlan runs the session-on statements and calls the
 * subclass's generatePlan(Connection, String, Map). It then turns autocommit back on, runs the
 * session-off statements and closes the connection. Subclasses also supply the comma-separated
 * column strings that getExtraInfoColumns turns into PlanTableColumn objects.
 */
package com.lanronia.plan.core.facilities.queryplan.core;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.plan.core.core.ConnectionManager;
import com.lanronia.plan.core.core.StatementExecutor;
import com.lanronia.plan.core.facilities.queryplan.PlanGenerator;
import com.lanronia.plan.core.model.PlanTableColumn;
import com.lanronia.plan.core.model.QueryPlan;
import com.lanronia.plan.core.model.infrastructure.QueryPlanBase;
import com.lanronia.sql.model.ifaces.IFragmentManager;
import com.lanronia.sql.model.ifaces.IStatementContainer;
import com.lanronia.sql.model.infrastructure.EnumCharacterSet;
import com.lanronia.sql.model.infrastructure.EnumParserVersion;
import com.lanronia.sql.model.infrastructure.FragmentManagerFactory;
import com.lanronia.sql.parsingframework.ifaces.IErrorEvent;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * PlanGeneratorBase is a base for any plan generator.
 */
public abstract class PlanGeneratorBase implements PlanGenerator
{
	/**
	 * Defaults returned by the count getters; subclasses can overwrite these protected fields.
	 */
	protected int extraInformationShownColumnCount = 2;
	protected int extendedInformatioShownColumnCount = 1;
	protected ConnectionManager connectionManager;
	/**
	 * Filled on the first getParserVersion call and reused afterwards.
	 */
	private EnumParserVersion version;

	public PlanGeneratorBase(ConnectionManager connectionManager) {
		super();
		this.connectionManager = connectionManager;
	}

	/**
	 * Starts empty and is handed out as the same list by getExtendedInfoColumns, so additions made
	 * through it are seen by later callers.
	 */
	private List<PlanTableColumn> extendedInfoColumns = new LinkedList<PlanTableColumn>();

	public QueryPlan generatePlan(String query,
			List<String> sessionOnStatements,
			List<String> sessionOffStatements,
			Map<Param, String> params) throws SQLException
	{
		Connection connection = connectionManager.getConnection();
		
		EnumServerType serverType = connectionManager.getServerType();

		QueryPlan queryPlan = null;
		Statement contextStatement = null;
		try {
			// eventually modify session parameters to prepare plan generation
			try {
				contextStatement = connection.createStatement();

				// Session-on statements are first merged by prepareContextChangeStatements, then
				// run on a temporary statement; a failure stops before plan generation with an
				// SQLException naming the original list, and the inner finally closes that
				// statement either way.
				if (!executeContextChangeStatements(
							prepareContextChangeStatements(sessionOnStatements, serverType),
							contextStatement)) {// prepare for explain
					throw new SQLException("A session statement failed: " + sessionOnStatements);
				}
				// plan generation
			} finally {
				try {
					if (contextStatement != null)
						contextStatement.close();
				} catch (SQLException ex)
				{
				}
			}
			
			// Uses the same connection, so the session settings just applied are in effect while
			// the subclass generates the plan.
			queryPlan = generatePlan(connection, query, params);
						
		} finally {
			
			// set session back if necessary
			contextStatement = null;
			// This outer finally runs after success or any failure above, so the session-off
			// statements are attempted even when plan generation threw, and their outcome is
			// ignored; autocommit goes on first, and the innermost finally closes the connection
			// even if the reset fails.
			try {
		
				// first turn the autocommit on in order to be able to set
				// the context back
				connection.setAutoCommit(true);
				
				contextStatement = connection.createStatement();
				
				executeContextChangeStatements(
							prepareContextChangeStatements(sessionOffStatements, serverType),
							contextStatement);
				
			} finally {
				try {
					if (contextStatement != null)
						contextStatement.close();
				} catch (SQLException ex)
				{
				}
				connection.close();
			}
			
		}

		return queryPlan;
	}

	protected abstract QueryPlan generatePlan(Connection connection,
			String query, Map<Param, String> params) throws SQLException;

	public List<QueryPlan> generatePlans(String queries,
			List<String> sessionOnStatements,
			List<String> sessionOffStatements,
			Map<Param, String> params) throws SQLException
			{
		IFragmentManager manager = getFragmentManager();
		if (manager == null)
			return null;

		// parse the query
		try {
			// && binds tighter than ||, so the text is rejected when parsing reports failure or
			// when the error list is non-null and non-empty; all error messages are joined one per
			// line into a RuntimeException.
			if (manager.parse(queries).isSuccess() == false
					|| manager.getErrors() != null && !manager.getErrors().isEmpty()) {
				StringBuffer message = new StringBuffer();
				for (IErrorEvent error : (List<IErrorEvent>) (List) manager.getErrors()) {
					message.append(error.getMessage());
					message.append("\n");
				}
				throw new RuntimeException(message.toString()); //$NON-NLS-1$
			}
		} catch (IOException e) {
			// Only the IOException's message is kept; the exception itself is not attached as a
			// cause.
			throw new RuntimeException(e.getMessage());
			// something went wrong while parsing the query
		}

		return generatePlans(manager.getStatements(), sessionOnStatements,
				sessionOffStatements, params);
			}

	

	/**
	 * Each comma-separated column entry is "key", "key:align" or "key:align:decimals", matched by
	 * position to the comma-separated labels; "COST:right:2,OPERATION" with labels
	 * "Cost,Operation" yields a right-aligned COST column with 2 decimals and an OPERATION column
	 * with only key and label, so the labels need at least as many entries as the columns.
	 */
	public PlanTableColumn[] getExtraInfoColumns() {
		String columnsString = getColumnsString();
		String columnsLabelString = getColumnsLabelString();
		String[] columnsArray = columnsString.split(",");
		String[] columnsLabelArray = columnsLabelString.split(",");

		PlanTableColumn[] columns = new PlanTableColumn[columnsArray.length];
		for (int i = 0; i < columnsArray.length; i++) {
			String cString = columnsArray[i];
			String[] cPropArray = cString.split(":");
			PlanTableColumn column = new PlanTableColumn();
			column.setColumnLabel(columnsLabelArray[i]);
			column.setColumnkey(cPropArray[0]);
			if (cPropArray.length > 1) {
				column.setAlign(cPropArray[1]);
			}
			if (cPropArray.length > 2) {
				try {
					// A decimals part that is not an integer is ignored, and this method sets no
					// decimal count for that column.
					int decimalCount = Integer.parseInt(cPropArray[2]);
					column.setDecimalCount(decimalCount);
				} catch (NumberFormatException ex) {
				}
			}
			columns[i] = column;
		}
		return columns;
	}

	/**
	 * For a file, the session lists and params are null, which prepareContextChangeStatements
	 * passes through and executeContextChangeStatements treats as nothing to run; text input gets
	 * empty session lists and goes through the string overload.
	 */
	public List<QueryPlan> generatePlans(String queryOrFilePath,
			boolean isFile, EnumCharacterSet cSet) throws SQLException {
		if (isFile) {
			File file = new File(queryOrFilePath);

			IFragmentManager manager = parseFile(file, cSet);
			if (manager == null)
				return null;
			return generatePlans(manager.getStatements(), null, null, null);
		} else {
			return generatePlans(queryOrFilePath, Collections.EMPTY_LIST, Collections.EMPTY_LIST, null);
		}
	}

	/**
	 * Handles failures the same way as the string overload: parse errors become a RuntimeException
	 * with the joined messages, and a missing fragment manager gives null.
	 */
	private IFragmentManager parseFile(File file, EnumCharacterSet cSet) {
		IFragmentManager manager = getFragmentManager();
		if (manager == null)
			return null;

		// parse the query
		try {
			if (manager.parse(file, cSet).isSuccess() == false
					|| manager.getErrors() != null && !manager.getErrors().isEmpty()) {
				StringBuffer message = new StringBuffer();
				for (IErrorEvent error : (List<IErrorEvent>) (List) manager.getErrors()) {
					message.append(error.getMessage());
					message.append("\n");
				}
				throw new RuntimeException(message.toString()); //$NON-NLS-1$
			}
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
			// something went wrong while parsing the query
		}

		return manager;
	}

	public List<PlanTableColumn> getExtendedInfoColumns() {
		return extendedInfoColumns;
	}

	protected abstract String getColumnsString();

	protected abstract String getColumnsLabelString();

	public int getExtraInformationShownColumnCount() {
		return extraInformationShownColumnCount;
	}

	public int getExtendedInformationShownColumnCount() {
		return extendedInformatioShownColumnCount;
	}
	
	/**
	 * The factory is asked again on every call; a null result makes the callers return null
	 * instead of parsing.
	 */
	private IFragmentManager getFragmentManager() {
		EnumParserVersion parserVersion = getParserVersion();

		return FragmentManagerFactory.createFragmentManager(parserVersion);
	}

	/**
	 * Each statement's executable SQL for the parser version is trimmed and skipped when blank,
	 * then planned through the public generatePlan, so every statement gets its own connection and
	 * session on/off cycle. Plans that are null, report no plan or are not QueryPlanBase are
	 * dropped; the rest record the trimmed SQL and keep statement order, so statements "SELECT 1"
	 * and "  " yield at most one plan.
	 */
	private List<QueryPlan> generatePlans(IStatementContainer[] statements,
			List<String> sessionOnStatements,
			List<String> sessionOffStatements,
			Map<Param, String> params) throws SQLException
	{
		if (statements == null)
			return null;
		
		List<QueryPlan> queryPlans = new ArrayList<QueryPlan>();
		for (int i = 0; i < statements.length; i++) {
			IStatementContainer container = statements[i];
			String executableSQL = container.getStatement().getExecutableSQL(getParserVersion());
			
			executableSQL = executableSQL.trim();
			if(executableSQL.length() == 0) continue;
			
			QueryPlan queryPlan = generatePlan(executableSQL,
					sessionOnStatements,
					sessionOffStatements,
					params);
			if(queryPlan == null || !queryPlan.getPlanExists() || !(queryPlan instanceof QueryPlanBase))  continue;
			
			((QueryPlanBase) queryPlan).setQuery(executableSQL);
			queryPlans.add(queryPlan);
			
		}
		return queryPlans;
	}
	
	/**
	 * Returns true when the query runs without an SQLException and reads at most the first row;
	 * any SQLException gives false, and the statement is closed in both cases.
	 */
	protected boolean getErrorQueryResults(Connection conn, String query) {
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			StatementExecutor.executeQuery(this.connectionManager, stmt, query);
			ResultSet rs = stmt.getResultSet();
			if(rs!=null) {
				rs.next();
				rs.close();
			}

			return true;
		}
		catch (SQLException e) {
		}
		finally {
			try {
				if(stmt!=null)
					stmt.close();
			}
			catch (SQLException e2) {
			}
		}
		
		return false;
	}
	
	/**
	 * Keeps column 1 of the last row read, so rows "a" then "b" give "b"; no rows or an
	 * SQLException leave the empty string.
	 */
	protected String getStringQueryResults(Connection conn, String query) { 
		String xml = "";
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			StatementExecutor.executeQuery(this.connectionManager, stmt, query);
			ResultSet rs = stmt.getResultSet();

			while (rs.next()) {
				xml = rs.getString(1);
			}
			rs.close();
		}
		catch (SQLException e) {
		}
		finally {
			try {
				if(stmt!=null)
					stmt.close();
			}
			catch (SQLException e2) {
			}
		}
		
		return xml;
	}
	
	public EnumParserVersion getParserVersion() {
		// A null from the connection manager is not cached, so it is fetched again on the next
		// call.
		if(version == null) {
			version = connectionManager.getParserVersion();
		}
		return version;
	}
	
	/**
	 * Runs the statements in list order and returns false at the first SQLException, leaving the
	 * earlier statements in effect; a null list counts as success.
	 */
	protected boolean executeContextChangeStatements(List<String> statements, Statement stmt) {
		
		if(statements==null) return true;
		
		Iterator<String> iter = statements.iterator();
		while(iter.hasNext()) {
			String sql = iter.next();
			try {
				stmt.execute(sql);
			} catch (SQLException e) {
				// stop at the first statement that fails
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Joins the context statements into a single command separated by new
	 * lines (and semicolons for PostgreSQL), except for DB2 and Oracle, where
	 * the statements are returned unchanged.
	 * 
	 * @param contextStatements - the session statements to prepare
	 * @param serverType - the server type for which we check if session parameters need to be modified
	 * @return the statements to execute
	 */
	protected List<String> prepareContextChangeStatements(
			List<String> contextStatements, EnumServerType serverType ) {
		return prepareContextChangeStatements(contextStatements, serverType, true);
	}
	
	/**
	 * Same as the two argument version; when <code>useSqlserverLogic</code> is
	 * false the SQL Server statements are returned unchanged as well.
	 */
	protected static List<String> prepareContextChangeStatements(
			List<String> contextStatements,
			EnumServerType serverType,
			boolean useSqlserverLogic) {
		
		// Null or empty lists also come back unchanged, as the same list object.
		if(contextStatements==null 
				|| contextStatements.size()==0
				|| serverType == EnumServerType.DB2
				|| serverType == EnumServerType.ORACLE
				|| (serverType == EnumServerType.SQLSERVER && !useSqlserverLogic)) 
			return contextStatements;
		
		// For PostgreSQL, ["SET a=1", "SET b=2"] becomes the single element "SET a=1;\nSET b=2";
		// other joined types use a newline only, and no separator follows the last statement.
		String declares = contextStatements.get(0);
		for(int i=1; i<contextStatements.size(); i++)
			declares += (serverType == EnumServerType.POSTGRESQL ? ";\n" : "\n") + contextStatements.get(i);
		
		List<String> statements = new ArrayList<String>();
		statements.add(declares);
		
		return statements;
	}
	
	/**
	 * Reports failure as false instead of passing the SQLException on.
	 */
	protected boolean executeSingleCommand(Statement stmt, String command) {
		
		boolean result = true;
		try {
			stmt.execute(command);
		} catch (SQLException e) {
			result = false;
		}
		return result;
	}
}
