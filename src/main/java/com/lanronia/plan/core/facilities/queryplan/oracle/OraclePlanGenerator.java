/*
 * Produces Oracle execution plans and per-statement plan metadata over connections from a
 * ConnectionManager. generatePlan first tries a cursor-plan query keyed by the SQL id
 * (Param.SQL_ID) and, when that yields no rows, runs an explain statement into a plan table;
 * addStep then links the rows into a PlanStep tree. getPlansMetadata explains a batch of cases,
 * running each case's setup and cleanup statements around its explain statement, then reads back
 * operations, costs and full-scan tables for each case. Both paths build their SQL around the
 * shared explainPlanTable field. That field is settled by doesTableExist, so
 * createExplainPlanTable must run before any plan query is formatted. Subclasses supply
 * version-specific SQL through the protected getters.
 */
package com.lanronia.plan.core.facilities.queryplan.oracle;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.plan.core.core.ConnectionManager;
import com.lanronia.plan.core.core.StatementExecutor;
import com.lanronia.plan.core.core.oracle.OracleResourceBundle;
import com.lanronia.plan.core.facilities.queryplan.PlanGenerator;
import com.lanronia.plan.core.facilities.queryplan.core.PlanGeneratorBase;
import com.lanronia.plan.core.model.BindVariables;
import com.lanronia.plan.core.model.CaseContext;
import com.lanronia.plan.core.model.Operation;
import com.lanronia.plan.core.model.OperationOption;
import com.lanronia.plan.core.model.PlanMetadata;
import com.lanronia.plan.core.model.PlanStep;
import com.lanronia.plan.core.model.PlanTableColumn;
import com.lanronia.plan.core.model.QueryPlan;
import com.lanronia.plan.core.model.infrastructure.PlanStepBase;
import com.lanronia.plan.core.model.infrastructure.QueryPlanBase;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base Oracle generator; the protected getters returning null or version-8 resources are the
 * points that subclasses override for newer servers.
 */
public class OraclePlanGenerator extends PlanGeneratorBase {
    
    private static final Log LOG = LogFactory.getLog(OraclePlanGenerator.class);
    
    /**
     * Field label for the Oracle table where the plan is stored
     */
    protected final static String EXPLAIN_PLAN_TABLE = "LANRONIA_EXPLAIN_PLAN";
    /**
     * Plan table used instead of EXPLAIN_PLAN_TABLE only on servers 11.0 or later, and only when
     * doesTableExist finds it and its schema check passes.
     */
    protected final static String ORACLE_PLAN_TABLE = "PLAN_TABLE";
    /**
     * SYSTEM and SYS are compared ignoring case in currentUserHasAlterSchemaGrant and may switch
     * schema without a trial statement.
     */
    protected final static String SYSTEM = "SYSTEM";
    protected final static String SYS = "SYS";
    /**
     * MessageFormat reads a doubled quote as one literal quote, so the id 123_0 formats as
     * '123_0', followed by a comma and a space.
     */
    protected final static String QUOTES = "''{0}'', ";
    /**
     * Set by addStep from column 9 of cursor-plan rows on 10.2+ servers, and only when that value
     * is non-null. It is not reset between generatePlan calls.
     */
    private String otherXml;
    /**
     * Table name substituted into every plan statement. doesTableExist resets it to
     * EXPLAIN_PLAN_TABLE and may switch it to ORACLE_PLAN_TABLE.
     */
    private String explainPlanTable = EXPLAIN_PLAN_TABLE;
    
    /**
     * Instantiate an OraclePlanGenerator object.
     * @param connectionManager -
     *        a connection manager that you want to use for getting plans
     */
    public OraclePlanGenerator(final ConnectionManager connectionManager) {
        super(connectionManager);
        // Base-class field; the version-10 subclass raises it to 5.
        extraInformationShownColumnCount = 3;
    }
    
    /**
     * Returns connection independend plan ID for a given SQL string
     */
    private String getPlanID(final String sql) {
        // Equal SQL text always gives the same ID, and the ID may be negative (for example
        // "-40213"), so batch callers append the case index to keep IDs apart.
        return Integer.toString(sql.hashCode());
    }
    
    /**
     * Returns the query statement that will be used to generate a plan
     */
    private String getPlanQuery(final String sql, final String planID) {
        // Arguments are {0} plan id, {1} table, {2} SQL. The SQL is passed as an argument, so
        // MessageFormat does not interpret the quotes inside it.
        return MessageFormat.format(OracleResourceBundle.getString("ExplainPlanInitialize"), new Object[] {planID, explainPlanTable,
                sql});
    }
    
    /**
     * Returns the query statement that will be used to delete plan data before a new one is generated.
     */
    private String getDeleteQuery(final String ids) {
        // ids must already be a quoted, comma-separated list such as '12_0', '12_1'. Single-plan
        // callers wrap one id in quotes themselves.
        return MessageFormat.format(
                OracleResourceBundle.getString("ExplainPlanDeleteMetadataQuery"), new Object[] {explainPlanTable, ids});
    }
    
    @Override
    public PlanMetadata[] getPlansMetadata(final CaseContext[] cases, final Connection connection,
            final Map<PlanGenerator.Param, String> params) throws SQLException {
        // A null cases array gives null rather than an empty array, and the connection's
        // auto-commit is left untouched.
        if (cases == null) {
            return null;
        }
        // Saved here and restored in the finally block, because this method forces auto-commit on
        // for the whole batch.
        final boolean autoCommit = connection.getAutoCommit();
        Statement stmt = null;
        final PlanMetadata[] result = new PlanMetadata[cases.length];
        // Maps each plan id to its case index, so that rows read back at the end can be stored at
        // the right slot of result.
        final Map<String, Integer> planIds = new HashMap<String, Integer>(cases.length);
        final List<String> details = new ArrayList<String>(cases.length);
        // Hash of the last setup list that was run. 0 means none has run, so the first case always
        // runs its setup unless its list hashes to 0.
        int lastHash = 0;
        // Hash of the cleanup list that the current run of cases shares; cleanup runs only when
        // the next case's cleanup list differs from it.
        int lastCleanupHash = 0;
        
        try {
            connection.setAutoCommit(true);
            // Auto-commit is already on when the plan table may be created and lastly indexed.
            createExplainPlanTable(connection);
            
            stmt = connection.createStatement();
            
            if (cases.length > 0 && cases[0] != null) {
                // Seeded with the first case's cleanup hash, so cleanup is skipped while following
                // cases share the same cleanup statements.
                lastCleanupHash = prepareContextChangeStatements(cases[0].getCleanupStatements(), EnumServerType.ORACLE).hashCode();
            }
            int clen = cases.length;
            
            for (int i = 0; i < clen; i++) {
                if (cases[i] != null) {
                    // one plan id per case, as cases may share a statement
                    final String planId = getPlanID(cases[i].getStatement()) + "_" + i;
                    planIds.put(planId, i);
                    details.add(getPlanQuery(cases[i].getStatement(), planId));
                }
                else {
                    // keeps details at the cases' indexes
                    details.add(null);
                }
            }
            
            // Switches schema to the PARSING_USER parameter when allowed. It returns true only if
            // the switch happened, so the reset below runs only then.
            final boolean setSchema = alterSchema(connection, params == null ? null : params
                    .get(PlanGenerator.Param.PARSING_USER));
            
            // Ids come from a HashMap, so their order in the list is unspecified. With no non-null
            // cases the list stays empty.
            String planIdsString = "";
            for (final String id : planIds.keySet()) {
                planIdsString += MessageFormat.format(QUOTES, new Object[] {id});
            }
            // Strips the trailing comma and space: '-5_0', '-5_1', followed by ", " becomes
            // '-5_0', '-5_1'. It stops at the closing quote.
            planIdsString = StringUtils.stripEnd(planIdsString, ", ");
            final String deleteStatement = getDeleteQuery(planIdsString);
            // Removes rows left under these ids by earlier runs, so they do not mix with the new
            // plans.
            StatementExecutor.execute(connectionManager, stmt, deleteStatement);
            
            ResultSet resultSet = null;
            for (int i = 0; i < clen; i++) {
                if (cases[i] == null) {
                    continue;
                }
                try {
                    // Set up the test
                    try {
                        final List<String> setup = prepareContextChangeStatements(cases[i].getSetupStatements(),
                                EnumServerType.ORACLE);
                        // Lists with equal contents hash equally, so consecutive cases with the
                        // same setup run it once. An empty list hashes to 1, which differs from
                        // the initial 0.
                        final int hash = setup.hashCode();
                        if (hash != lastHash) {
                            lastHash = hash;
                            if (!executeContextChangeStatements(setup, stmt)) {
                                // no plan without its setup; the next case runs it again
                                lastHash = 0;
                                continue;
                            }
                            connection.commit();
                        }
                    }
                    catch (final SQLException ex) {
                        // setup failures are ignored
                    }
                    
                    // Generate the plan
                    if (executeSingleCommand(stmt, details.get(i))) {
                        
                        // Cleanup the test
                        final List<String> cleanup = prepareContextChangeStatements(cases[i].getCleanupStatements(),
                                EnumServerType.ORACLE);
                        int newHash = 0;
                        // The last case, or a case followed by a null case, compares against 0. So
                        // a final cleanup runs unless its list hashes to 0.
                        if (i + 1 < clen && cases[i + 1] != null) {
                            newHash = prepareContextChangeStatements(cases[i + 1].getCleanupStatements(),
                                    EnumServerType.ORACLE).hashCode();
                        }
                        // Trace with two cases sharing cleanup list C: case 0 sees hash(C) equal
                        // to lastCleanupHash and skips it, then case 1 sees 0 and runs C once. If
                        // the lists differ, each case runs its own.
                        if (newHash != lastCleanupHash) {
                            lastCleanupHash = newHash;
                            executeContextChangeStatements(cleanup, stmt);
                            connection.commit();
                        }
                        
                    }
                }
                catch (final SQLException e) {
                    // A failure in one case is logged at debug level and the loop goes on to the
                    // next case.
                    LOG.debug(e.getMessage(), e);
                }
            }
            if (setSchema) {
                // The schema is restored before the metadata query, so that query runs as the
                // connection's own user.
                resetAlteredSchema(connection);
            }
            // Reads rows for the same id list. This loop uses column 1 as plan id, 2 as operation,
            // 3 as owner, 4 as object name, 5 as cost and 6 as option.
            final String query = MessageFormat.format(
                    OracleResourceBundle.getString("ExplainPlanGetMetadataQuery"), new Object[] {explainPlanTable,
                            planIdsString});
            
            StatementExecutor.executeQuery(connectionManager, stmt, query);
            
            resultSet = stmt.getResultSet();
            List<String> operations = new LinkedList<String>();
            List<Float> costs = new LinkedList<Float>();
            List<PlanMetadata.Table> fullScanTables = new LinkedList<PlanMetadata.Table>();
            String planId = null;
            // Rows are grouped by comparing each row's id with the previous one, so the rows of
            // one plan must arrive together. If one id's rows are split, its later group
            // overwrites the earlier one.
            while (resultSet.next()) {
                final String tempOwner = resultSet.getString(3);
                final String tempTable = resultSet.getString(4);
                // A step counts as a full table scan when its operation is TABLE ACCESS and its
                // option is FULL.
                if ("TABLE ACCESS".equals(resultSet.getString(2)) && "FULL".equals(resultSet.getString(6))) {
                    fullScanTables.add(new PlanMetadata.Table(tempOwner, tempTable));
                }
                final String rowPlanId = resultSet.getString(1);
                if (planId == null) {
                    planId = rowPlanId;
                }
                final String operationName = resultSet.getString(2);
                // Builds labels such as TABLE ACCESS--SCOTT--EMP. Empty parts are left out, so a
                // step with no object becomes just its operation name.
                final StringBuilder line = new StringBuilder(StringUtils.isEmpty(operationName) ? "" : operationName);
                if (!StringUtils.isEmpty(tempOwner)) {
                    line.append("--").append(tempOwner);
                }
                if (!StringUtils.isEmpty(tempTable)) {
                    line.append("--").append(tempTable);
                }
                final BigDecimal cost = resultSet.getBigDecimal(5);
                // A new plan id starts: store the collected metadata of the previous plan
                if (!StringUtils.isEmpty(rowPlanId) && !StringUtils.isEmpty(planId) && !planId.equals(rowPlanId)) {
                    final Integer idx = planIds.get(planId);
                    // Bounds-checked index into result; ids not in planIds are dropped.
                    if (idx != null && idx.intValue() > -1 && idx.intValue() < result.length) {
                        result[idx.intValue()] = new PlanMetadata(costs, operations, fullScanTables);
                    }
                    planId = rowPlanId;
                    operations = new LinkedList<String>();
                    costs = new LinkedList<Float>();
                    fullScanTables = new LinkedList<PlanMetadata.Table>();
                }
                final String op = line.toString();
                // Rows with no operation, owner or table are skipped. A null cost is kept as a
                // null entry, so costs and operations stay aligned by position.
                if (!StringUtils.isEmpty(op)) {
                    operations.add(op);
                    costs.add(cost != null ? Float.valueOf(cost.floatValue()) : null);
                }
            }
            // Stores the last group. With no rows, planId is still null, HashMap.get(null) returns
            // null, and nothing is stored.
            final Integer idx = planIds.get(planId);
            if (idx != null && idx.intValue() > -1 && idx.intValue() < result.length) {
                result[idx.intValue()] = new PlanMetadata(costs, operations, fullScanTables);
            }
        }
        finally {
            // Closing the statement also closes the metadata result set.
            connection.setAutoCommit(autoCommit);
            if (stmt != null) {
                stmt.close();
            }
        }
        // Aligned with cases. An entry is null for a null case, for a case whose setup or explain
        // failed, or for a case that has no rows.
        return result;
    }
    
    
    /**
     * Switches the session's current schema to the given schema if it differs from the current user.
     * @param conn - connection to use
     * @param targetSchema - schema to switch to
     * @return true - if change succeeds, else return false
     */
    private boolean alterSchema(final Connection conn, final String targetSchema) {
        // Both names are upper-cased, so HR and hr count as the same schema.
        final String currentUser = getCurrentSchema();
        final String userParsing = getParsingSchema(targetSchema);
        if (!StringUtils.isNotEmpty(userParsing) || !StringUtils.isNotEmpty(currentUser)
                || currentUser.equalsIgnoreCase(userParsing)) {
            return false;
        }
        // Only names passing isSchemaName are formatted into the ALTER statement text.
        if (!isSchemaName(userParsing)) {
            return false;
        }
        // For users other than SYSTEM or SYS, the alter statement is first tried through
        // getErrorQueryResults.
        if (!currentUserHasAlterSchemaGrant(conn, userParsing)) {
            return false;
        }
        try {
            final Statement statement = conn.createStatement();
            // Example: the current user SCOTT with PARSING_USER hr formats the statement for HR
            // and returns true once it runs.
            final String alterSchema = getAlterSchemaStatement(userParsing);
            try {
                StatementExecutor.execute(connectionManager, statement, alterSchema);
            }
            finally {
                statement.close();
            }
            return true;
        }
        catch (final SQLException e) {
            // Failures are logged at debug level, and the method returns false so that no reset
            // follows.
            LOG.debug(e.getMessage(), e);
        }
        return false;
    }
    
    /**
     * Switches the session back to the current user's schema.
     * @return always false
     */
    private boolean resetAlteredSchema(final Connection conn) {
        try {
            final Statement statement = conn.createStatement();
            // Switches back to the connection manager's user name. Errors are only logged, and
            // every caller ignores the returned false.
            final String alterSchema = getAlterSchemaStatement(getCurrentSchema());
            try {
                StatementExecutor.execute(connectionManager, statement, alterSchema);
            }
            finally {
                statement.close();
            }
        }
        catch (final SQLException e) {
            LOG.debug(e.getMessage(), e);
        }
        return false;
    }
    
    /**
     * Returns the statement that switches the session's current schema.
     * @param userName the schema to switch to
     */
    private String getAlterSchemaStatement(final String userName) {
        // The resource pattern takes the schema name as {0}. It is spliced in as text, not bound
        // as a parameter.
        return MessageFormat.format(OracleResourceBundle.getString("OraclePlanGenerator1"), new Object[] {userName});
    }
    
    
    /**
     * Returns parsing schema
     */
    private String getParsingSchema(final String targetSchema) {
        if (targetSchema != null) {
            return targetSchema.toUpperCase();
        }
        return null;
    }
    
    /**
     * Returns current user
     */
    private String getCurrentSchema() {
        if (connectionManager.getServerIdentifier() != null
                && connectionManager.getServerIdentifier().getUserName() != null) {
            return connectionManager.getServerIdentifier().getUserName().toUpperCase();
        }
        return null;
    }
    
    /**
     * Checks that the given name is an Oracle nonquoted identifier
     */
    private static boolean isSchemaName(final String name) {
        // The first character must be a letter and each later one a letter, digit, _, $ or #. HR_2
        // passes; 2HR and HR-X fail. Character.isLetter also accepts non-ASCII letters.
        if (StringUtils.isEmpty(name) || !Character.isLetter(name.charAt(0))) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            final char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#') {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Checks that the SQL id is alphanumeric and the child number, if given, is numeric
     */
    private static boolean isCursorReference(final String sqlId, final String childNumber) {
        // In commons-lang 2, isAlphanumeric and isNumeric both accept an empty string. Callers
        // reject an empty SQL id before calling this, but an empty child number passes.
        return StringUtils.isAlphanumeric(sqlId) && (childNumber == null || StringUtils.isNumeric(childNumber));
    }
    
    /**
     * Checks whether the current user may switch to the given schema, by trying the alter statement.
     * SYSTEM and SYS are always allowed.
     * @return true if the current user may alter the session's schema
     */
    private boolean currentUserHasAlterSchemaGrant(final Connection conn, final String userParsing) {
        if (getCurrentSchema() == null) {
            return false;
        }
        
        // getCurrentSchema is re-read on every comparison; it is not cached.
        if (getCurrentSchema().equalsIgnoreCase(SYSTEM) || getCurrentSchema().equalsIgnoreCase(SYS)) {
            return true;
        }
        
        return getErrorQueryResults(conn, getAlterSchemaStatement(userParsing));
    }
    
    /**
     * Returns the query results for the standard Oracle Explain Plan command
     */
    private ResultSet getResultsUsingCommand(Connection connection, String sql, final Map<PlanGenerator.Param, String> params)
            throws SQLException {
        ResultSet resultSet = null;
        // Auto-commit is on while the table may be created, then off so the delete and the
        // explained rows stay in one transaction that generatePlan rolls back after reading.
        connection.setAutoCommit(true);
        createExplainPlanTable(connection);
        connection.setAutoCommit(false);
        
        // A single statement needs no index suffix; equal SQL text reuses the same id.
        final String planId = getPlanID(sql);
        
        final String query = getPlanQuery(sql, planId);
        if (query == null) {
            return null;
        }
        
        Statement stmt = connection.createStatement();
        // Clears earlier rows with this id so the read below returns only this plan.
        final String deleteQuery = getDeleteQuery("'" + planId + "'");
        StatementExecutor.execute(connectionManager, stmt, deleteQuery);
        
        final boolean setSchema = alterSchema(connection, params == null ? null : params.get(PlanGenerator.Param.PARSING_USER));
        // The schema switch covers only the explain statement. The finally block restores it even
        // when the explain fails.
        try {
            StatementExecutor.execute(connectionManager, stmt, query);
        }
        finally {
            stmt.close();
            if (setSchema) {
                resetAlteredSchema(connection);
            }
        }
        
        stmt = connection.createStatement();
        // Arguments are {0} table and {1} plan id.
        final String readQuery = MessageFormat.format(getSelectExplainPlanTableQuery(), new Object[] {explainPlanTable,
                planId});
        StatementExecutor.executeQuery(connectionManager, stmt, readQuery);
        resultSet = stmt.getResultSet();
        // The statement stays open; the caller closes it through resultSet.getStatement().
        return resultSet;
    }
    
    /**
     * @param conn - connection to use
     * @return resultset if exists, else null
     */
    private ResultSet getResultsBindVariablesOtherXml(final Connection conn,
            final Map<PlanGenerator.Param, String> params) {
        ResultSet rs = null;
        boolean close = true;
        final String sql_id = params == null ? null : params.get(PlanGenerator.Param.SQL_ID);
        // Both bind-variable lookups check getSQLBindVariables, including on the no-child path.
        // The base class returns null, so here they return null.
        if (StringUtils.isEmpty(sql_id) || getSQLBindVariables() == null) {
            return null;
        }
        if (!isCursorReference(sql_id, params.get(PlanGenerator.Param.CHILD_NUMBER))) {
            return null;
        }
        String query = null;
        if (params.get(PlanGenerator.Param.CHILD_NUMBER) != null) {
            query = MessageFormat.format(getSQLBindVariables(), new Object[] {sql_id,
                    params.get(PlanGenerator.Param.CHILD_NUMBER)});
        }
        else {
            // The no-child pattern receives the SQL id twice, as {0} and {1}.
            query = MessageFormat.format(getSQLBindVariablesNoChild(), new Object[] {sql_id, sql_id});
        }
        if (query == null) {
            return null;
        }
        
        Statement statement = null;
        try {
            statement = conn.createStatement();
            rs = StatementExecutor.executeQuery(connectionManager, statement, query);
            // When a row exists, the result set is returned already on its first row, with its
            // statement left open for the caller to close.
            if (rs.next()) {
                close = false;
            }
            
        }
        catch (final SQLException e) {
            e.printStackTrace();
        }
        finally {
            if (close && statement != null) {
                try {
                    statement.close();
                }
                catch (final SQLException e2) {
                }
            }
        }
        
        // No rows or a failed query gives null, and the statement is closed.
        if (close) {
            return null;
        }
        return rs;
    }
    
    
    /**
     * @param conn - connection to use
     * @return resultset if exists, else null
     */
    private ResultSet getResultsBindVariablesBindData(final Connection conn, final Map<PlanGenerator.Param, String> params) {
        ResultSet rs = null;
        boolean close = true;
        final String sql_id = params == null ? null : params.get(PlanGenerator.Param.SQL_ID);
        if (StringUtils.isEmpty(sql_id) || getSQLBindVariables() == null) {
            return null;
        }
        if (!isCursorReference(sql_id, params.get(PlanGenerator.Param.CHILD_NUMBER))) {
            return null;
        }
        String query = null;
        if (params.get(PlanGenerator.Param.CHILD_NUMBER) != null) {
            query = MessageFormat.format(getSQLBindVariablesData(), new Object[] {sql_id,
                    params.get(PlanGenerator.Param.CHILD_NUMBER)});
        }
        else {
            // Same flow as the other XML lookup, using the data query patterns.
            query = MessageFormat.format(getSQLBindVariablesNoChildData(), new Object[] {sql_id, sql_id});
        }
        if (query == null) {
            return null;
        }
        
        Statement statement = null;
        try {
            statement = conn.createStatement();
            rs = StatementExecutor.executeQuery(connectionManager, statement, query);
            if (rs.next()) {
                close = false;
            }
            
        }
        catch (final SQLException e) {
            e.printStackTrace();
        }
        finally {
            if (close && statement != null) {
                try {
                    statement.close();
                }
                catch (final SQLException e2) {
                }
            }
        }
        if (close) {
            return null;
        }
        return rs;
    }
    
    /**
     * Returns the cursor-plan rows before any next() call, or null. Its statement stays open
     * whenever a result set is returned.
     */
    private ResultSet getResultsUsingVSQLPLAN(final Connection conn, final Map<PlanGenerator.Param, String> params) {
        ResultSet rs = null;
        final String sql_id = params == null ? null : params.get(PlanGenerator.Param.SQL_ID);
        // Without a SQL id there is no cursor to read, and the caller falls back to the explain
        // statement.
        if (StringUtils.isEmpty(sql_id)) {
            return null;
        }
        if (!isCursorReference(sql_id, params.get(PlanGenerator.Param.CHILD_NUMBER))) {
            return null;
        }
        
        String query = null;
        if (params.get(PlanGenerator.Param.CHILD_NUMBER) != null) {
            query = MessageFormat.format(getVSQLPLANQuery(), new Object[] {sql_id,
                    params.get(PlanGenerator.Param.CHILD_NUMBER)});
        }
        else {
            query = MessageFormat.format(getVSQLPLANNoChildQuery(), new Object[] {sql_id, sql_id});
        }
        if (query == null) {
            return null;
        }
        
        Statement statement = null;
        try {
            statement = conn.createStatement();
            rs = StatementExecutor.executeQuery(connectionManager, statement, query);
            
        }
        catch (final SQLException e) {
            // ignored, the caller falls back to the explain plan command
        }
        finally {
            // The statement is closed here only when no result set came back.
            if (rs == null && statement != null) {
                try {
                    statement.close();
                }
                catch (final SQLException e2) {
                }
            }
        }
        return rs;
    }
    
    
    @Override
    protected QueryPlan generatePlan(Connection connection, final String sql, final Map<PlanGenerator.Param, String> params)
            throws SQLException {
        boolean fromVSQLPlan = true;
        ResultSet resultSet = null;
        boolean usingCommand = false;
        boolean originalAC = false;
        boolean hasRows = true;
        QueryPlanBase queryPlan;
        
        try {
            
            // Read the cached plan from V$SQL_PLAN first; if there is none, run an explain plan command
            if (connectionManager.getServerVersion().compareTo(ServerVersion.V9_0) >= 0) {
                resultSet = getResultsUsingVSQLPLAN(connection, params);
            }
            
            // next() here moves to the first row, which the loop below reads before advancing. An
            // empty cursor result has its statement closed before the fallback.
            if (resultSet == null || !resultSet.next()) {
                if (resultSet != null) {
                    resultSet.getStatement().close();
                    resultSet = null;
                }
                // Saved before getResultsUsingCommand changes auto-commit, and restored in the
                // finally block.
                originalAC = connection.getAutoCommit();
                usingCommand = true;
                resultSet = getResultsUsingCommand(connection, sql, params);
                fromVSQLPlan = false;
                if (!resultSet.next()) {
                    hasRows = false;
                }
            }
            
            final HashMap<Integer, PlanStep> steps = new HashMap<Integer, PlanStep>();
            if (hasRows) {
                // Reads the current row first because the cursor already sits on the first row
                // from the next() call above.
                while (true) {
                    addStep(resultSet, steps, fromVSQLPlan);
                    if (!resultSet.next()) {
                        break;
                    }
                }
            }
            
            // The root is the step with id 0. Without it, the plan is built with a null root.
            queryPlan = steps.size() > 0 ? new QueryPlanBase(steps.get(Integer.valueOf(0)))
                    : new QueryPlanBase(null);
            queryPlan.setOtherXml(otherXml);
        }
        finally {
            try {
                if (resultSet != null) {
                    resultSet.getStatement().close();
                }
                if (usingCommand) {
                    // Rolls back the delete and the explained rows, leaving the plan table as it
                    // was before. Errors in this cleanup are ignored.
                    connection.rollback();
                    connection.setAutoCommit(originalAC);
                }
            }
            catch (final SQLException e) {
            }
        }
        
        // Bind variables are only gathered for cursor plans, because both lookups need a SQL id.
        if (fromVSQLPlan) {
            queryPlan
                    .setBindVariables(populateBindVariables(getResultsBindVariablesOtherXml(connection, params),
                            getResultsBindVariablesBindData(connection, params)));
        }
        // PlanSource_0 labels explain-statement plans; cursor plans take their label from
        // getVSQLSourceString.
        String source = OracleResourceBundle.getString("PlanSource_0");
        if (fromVSQLPlan) {
            source = getVSQLSourceString(params);
        }
        queryPlan.setSource(source);
        return queryPlan;
    }
    
    /**
     * Hook for subclasses; the base class gives cursor plans a null source.
     */
    protected String getVSQLSourceString(final Map<PlanGenerator.Param, String> params) {
        return null;
    }
    
    /**
     * Either argument may be null, and the base class ignores both.
     */
    protected Collection<BindVariables> populateBindVariables(final ResultSet resultSetOtherXml,
            final ResultSet resultSetOtherXmlData) {
        return null;
    }
    
    protected String getCreateExplainPlanQuery() {
        // Always creates EXPLAIN_PLAN_TABLE, never ORACLE_PLAN_TABLE.
        return MessageFormat.format(OracleResourceBundle.getString("ExplainPlanCreateTable8"), new Object[] {EXPLAIN_PLAN_TABLE});
    }
    
    @Override
    protected String getColumnsString() {
        return OracleResourceBundle.getString("ExplainPlanExtraInformationNames8");
    }
    
    @Override
    protected String getColumnsLabelString() {
        return OracleResourceBundle.getString("ExplainPlanExtraInformationLabels8");
    }
    
    /**
     * Pattern used with {0} table and {1} plan id, and also by isTableSchemaCorrect with the table
     * alone.
     */
    protected String getSelectExplainPlanTableQuery() {
        return OracleResourceBundle.getString("ExplainPlanReadQuery8");
    }
    
    /**
     * The base class has no cursor-plan query; subclasses override this and the no-child variant.
     */
    protected String getVSQLPLANQuery() {
        return null;
    }
    
    protected String getVSQLPLANNoChildQuery() {
        return null;
    }
    
    /**
     * These four bind-variable patterns take the SQL id, and either the child number or the SQL id
     * again.
     */
    protected String getSQLBindVariables() {
        return null;
    }
    
    protected String getSQLBindVariablesNoChild() {
        return null;
    }
    
    protected String getSQLBindVariablesData() {
        return null;
    }
    
    protected String getSQLBindVariablesNoChildData() {
        return null;
    }
    
    /**
     * Adds a step to a map of given steps using a given result resultSet. If there is a parent
     * in resultSet, it is added to the parent's list of children
     * @param resultSet - The result
     * @param steps - The map of all generated steps for a plan.
     * @param isVSQLPlan - whether the rows come from V$SQL_PLAN
     * @return Whether the method succeeded or not
     * @throws SQLException
     */
    private boolean addStep(final ResultSet resultSet, final HashMap<Integer, PlanStep> steps, final boolean isVSQLPlan)
            throws SQLException {
        final PlanStepBase newStep = new PlanStepBase();
        
        // Column layout: 1 id, 2 parent id, 3 operation, 4 option, 5 owner, 6 object name, 7
        // object type, 8 cost, then extra columns.
        final Integer id = resultSet.getInt(1);
        newStep.setId(id);
        // The cast needs the driver to return the parent id as a BigDecimal. It is null for the
        // root.
        final BigDecimal parent = (BigDecimal) resultSet.getObject(2);
        final Operation operation = new Operation(resultSet.getString(3), "");
        final OperationOption option = new OperationOption(resultSet.getString(4), "");
        
        operation.getOptions().add(option);
        newStep.setOperation(operation);
        newStep.setObjectOwner(resultSet.getString(5));
        newStep.setObjectName(resultSet.getString(6));
        newStep.setObjectType(resultSet.getString(7));
        final BigDecimal cost = resultSet.getBigDecimal(8);
        if (cost != null) {
            // A cost beyond float range, such as 1E40, becomes infinite through floatValue and is
            // clamped to Float.MAX_VALUE.
            if (Float.isInfinite(cost.floatValue())) {
                newStep.setTotalCost(Float.MAX_VALUE);
            }
            else {
                newStep.setTotalCost(cost.floatValue());
            }
        }
        int columnPosition = 9;
        // Cursor rows on 10.2+ carry other XML in column 9, which moves the extra columns to start
        // at 10.
        if (connectionManager.getServerVersion().compareTo(ServerVersion.V10_2) >= 0 && isVSQLPlan) {
            final String otherXml = resultSet.getString(9);
            if (otherXml != null) {
                this.otherXml = otherXml;
            }
            columnPosition = 10;
        }
        final Map<String, Object> info = newStep.getExtraInformation();
        final PlanTableColumn[] columns = getExtraInfoColumns();
        // Extra columns are read in getExtraInfoColumns order and stored under each column's key.
        for (int i = 0; i < columns.length; i++) {
            final PlanTableColumn column = columns[i];
            info.put(column.getColumnKey(), resultSet.getObject(columnPosition + i));
        }
        
        steps.put(id, newStep);
        // The parent must already be in the map, so rows must come with each parent before its
        // children.
        if (parent != null) {
            final PlanStep parentStep = steps.get(Integer.valueOf(parent.intValue()));
            parentStep.getChildren().add(newStep);
        }
        return true;
    }
    
    private boolean createExplainPlanTable(Connection conn) throws SQLException {
        // doesTableExist may settle on ORACLE_PLAN_TABLE, in which case nothing is created.
        if (doesTableExist(conn)) {
            return true;
        }
        
        // Resets the name because a failed check may have left it set to ORACLE_PLAN_TABLE.
        explainPlanTable = EXPLAIN_PLAN_TABLE;
        
        Statement stmt = conn.createStatement();
        final String query = getCreateExplainPlanQuery();
        StatementExecutor.execute(connectionManager, stmt, query);
        stmt.close();
        // Any exception from the create statement propagates; the method returns true only after
        // the table is created.
        createTableIndex(conn);
        
        return true;
    }
    
    private void dropExplainPlan(Connection connection) {
        try {
            Statement stmt = connection.createStatement();
            // Drop errors are ignored, so the create in createExplainPlanTable decides the
            // outcome.
            String query = MessageFormat.format(OracleResourceBundle.getString("ExplainPlanDropTable"), new Object[] {EXPLAIN_PLAN_TABLE});
            StatementExecutor.execute(connectionManager, stmt, query);
            stmt.close();
        }
        catch (SQLException e) {
        }
    }
    
    protected boolean doesTableExist(final Connection conn) {
        
        explainPlanTable = EXPLAIN_PLAN_TABLE;
        // The own table is used when the existence query passes, and the index is ensured every
        // time.
        if (getErrorQueryResults(conn, MessageFormat.format(OracleResourceBundle
                .getString("ExplainPlanExistsQuery"), new Object[] {explainPlanTable}))) {
            if (isTableSchemaCorrect(conn)) {
                createTableIndex(conn);
                return true;
            }
            
            // A table with the wrong schema is dropped so that createExplainPlanTable can recreate
            // it.
            dropExplainPlan(conn);
        }
        
        // On 11.0+ the existing PLAN_TABLE is accepted if its schema check passes. If it fails,
        // the field is left at PLAN_TABLE until createExplainPlanTable resets it.
        if (connectionManager.getServerVersion().compareTo(ServerVersion.V11_0) >= 0
                && getErrorQueryResults(conn, MessageFormat.format(OracleResourceBundle.getString("ExplainPlanExistsQuery"), new Object[] {ORACLE_PLAN_TABLE}))) {
            
            explainPlanTable = ORACLE_PLAN_TABLE;
            if (isTableSchemaCorrect(conn)) {
                return true;
            }
        }
        return false;
    }
    
    protected boolean isTableSchemaCorrect(final Connection conn) {
        // The check runs the read query on the current table; only the table name is supplied.
        return getErrorQueryResults(conn, MessageFormat.format(getSelectExplainPlanTableQuery(), new Object[] {explainPlanTable}));
    }
    
    protected void createTableIndex(final Connection conn) {
        // Oracle's PLAN_TABLE is never indexed here; only the own table is.
        if (!EXPLAIN_PLAN_TABLE.equals(explainPlanTable)) {
            return;
        }
        final String query = MessageFormat.format(
                OracleResourceBundle.getString("ExplainPlanTableIndex"), new Object[] {EXPLAIN_PLAN_TABLE});
        
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            // Errors are ignored, so repeated calls on a table that is already indexed do no harm
            // to the caller.
            StatementExecutor.execute(connectionManager, stmt, query);
        }
        catch (final SQLException e) {
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (final SQLException e2) {
                }
            }
        }
    }
    
    
}
