/*
 * Builds DB2 query plans by running EXPLAIN into explain tables keyed by a numeric plan id and
 * reading the rows back. Both public paths hold one static lock, set the current schema to the
 * upper-cased connection user, create any missing explain tables, switch to the parsing user's
 * schema to explain, then switch back to read the results. getPlansMetadata handles a batch of
 * cases and flattens each plan into operation descriptions, costs and scanned tables, skipping
 * setup or cleanup lists whose hash matches the last one run. generatePlan builds a tree of
 * PlanStep nodes linked by parent id, with id 1 as the root. Both restore the schema and the
 * caller's auto-commit setting in finally blocks.
 */
package com.lanronia.plan.core.facilities.queryplan.db2;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.plan.core.core.ConnectionManager;
import com.lanronia.plan.core.core.StatementExecutor;
import com.lanronia.plan.core.core.db2.DB2ResourceBundle;
import com.lanronia.plan.core.facilities.queryplan.PlanGenerator;
import com.lanronia.plan.core.facilities.queryplan.core.PlanGeneratorBase;
import com.lanronia.plan.core.model.CaseContext;
import com.lanronia.plan.core.model.Operation;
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
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;

/**
 * DB2 subclass of PlanGeneratorBase; the resource bundle supplies the SQL text, chosen by server
 * major version or by version 0 for the shared strings.
 */
public class DB2PlanGenerator extends PlanGeneratorBase {

    private static final String COMMA = ",";

    /**
     * Static, so one explain run at a time across every instance and both public methods, because
     * each run switches CURRENT SCHEMA and writes explain tables.
     */
    private static final Lock LOCK = new ReentrantLock();

    public DB2PlanGenerator(ConnectionManager connectionManager) {
        super(connectionManager);
        // Sets the inherited count of shown extra-information columns to four.
        extraInformationShownColumnCount = 4;
    }

    @Override
    public PlanMetadata[] getPlansMetadata(CaseContext[] cases, Connection connection, Map<PlanGenerator.Param, String> params) throws SQLException {
        // A null array gives a null result, while an empty array gives an empty result.
        if (cases == null) {
            return null;
        }
        final EnumServerType serverType = connectionManager.getServerType();
        final boolean autoCommit = connection.getAutoCommit();
        Statement statement = null;
        // Same length as cases; an entry stays null when its case is null, its setup fails, or its
        // explain fails.
        final PlanMetadata[] result = new PlanMetadata[cases.length];
        LOCK.lock();
        try {
            int setupCode = 0;
            int cleanupCode = 0;
            // Seeds the cleanup hash from the first case, so cleanup after a case runs only when
            // the following case's cleanup list differs.
            if (cases.length > 0 && cases[0] != null) {
                final List<String> cleanupStatements = prepareContextChangeStatements(cases[0].getCleanupStatements(), serverType);
                cleanupCode = cleanupStatements.hashCode();
            }
            int serverVersion = connectionManager.getServerVersion().getMajor();
            // Base id; case i explains under queryPlanId + i, so a base of 12345678 puts case 2
            // under 12345680.
            final int queryPlanId = getQueryPlanId();
            try {
                // Table creation runs in auto-commit so its DDL is committed at once; the later
                // case work is committed or rolled back by hand.
                connection.setAutoCommit(true);
                alterSchema(connection, getAuthorizationId());
                final String[] explainTables = DB2ResourceBundle.getString("ExplainTables", serverVersion).split(COMMA);
                for (int i = 0; i < explainTables.length; i++) {
                    String explainSql = DB2ResourceBundle.getString(explainTables[i], serverVersion);
                    createExplainPlanTable(connection, queryPlanId, explainTables[i], explainSql);
                }
                connection.setAutoCommit(false);

                statement = connection.createStatement();
                for (int i = 0; i < cases.length; i++) {
                    final CaseContext planCase = cases[i];
                    if (planCase == null) {
                        continue;
                    }
                    // Clears any rows already stored under this case's id before explaining.
                    emptyExplainPlanTables(connection, queryPlanId + i);

                    // Any SQLException thrown in this block, from commit for example, is swallowed
                    // and the case still goes on to explain.
                    try {
                        final List<String> setupStatements = prepareContextChangeStatements(planCase.getSetupStatements(), serverType);
                        final int code = setupStatements.hashCode();
                        // The explain must run under the parsing user's schema; with no params the
                        // schema name passed is null.
                        alterSchema(connection, params == null ? null : params.get(PlanGenerator.Param.PARSING_USER));
                        // Setup runs only when its list hash differs from the last setup that
                        // succeeded, so identical setups in a row run once.
                        if (code != setupCode) {
                            setupCode = code;
                            if (!executeContextChangeStatements(setupStatements, statement)) {
                                // no plan without its setup; the next case runs it again
                                setupCode = 0;
                                connection.rollback();
                                continue;
                            }
                            connection.commit();
                        }
                    } catch (SQLException e1) {
                    }

                    String caseStatement = MessageFormat.format(DB2ResourceBundle.getString("SetDataEmbExplainPlanTable", serverVersion),
                        String.valueOf(queryPlanId + i), planCase.getStatement());
                    // On a failed explain, result[i] stays null and the cleanup step below is
                    // skipped for this case.
                    boolean planSucceeded = executeSingleCommand(statement, caseStatement);
                    if (planSucceeded) {
                        // Back to the connection user's schema, where the explain tables were
                        // created, to read them.
                        alterSchema(connection, getAuthorizationId());
                        String metadata = DB2ResourceBundle.getString("GetMetaDataEmbExplainColumns", serverVersion);
                        String query = MessageFormat.format(DB2ResourceBundle.getString("GetDataEmbExplainPlanFrom", serverVersion),
                            String.valueOf(queryPlanId + i));
                        String str = MessageFormat.format(DB2ResourceBundle.getString("GetMetaDataEmbExplainPlanTable", serverVersion),
                            metadata, query);
                        // The shown code reads columns 2 to 5 of this result: operator, object
                        // name, object owner and cost.
                        executeSingleCommand(statement, str);
                        final ResultSet resultSet = statement.getResultSet();
                        final LinkedList<String> objects = new LinkedList<String>();
                        final List<Float> costs = new LinkedList<Float>();
                        final List<PlanMetadata.Table> tables = new LinkedList<PlanMetadata.Table>();
                        while (resultSet.next()) {
                            // The description is the operator, then "--owner" and "--name" when
                            // present, for example "TBSCAN--SYSIBM--T1".
                            StringBuilder operationDescription = new StringBuilder(resultSet.getString(2));
                            String objectOwner = resultSet.getString(4);
                            if (!StringUtils.isEmpty(objectOwner)) {
                                objectOwner = objectOwner.trim();
                                operationDescription.append("--").append(objectOwner);
                            }
                            String objectName = resultSet.getString(3);
                            if (!StringUtils.isEmpty(objectName)) {
                                objectName = objectName.trim();
                                operationDescription.append("--").append(objectName);
                            }
                            objects.add(operationDescription.toString());
                            // Only table-scan operators add to the tables list, carrying the owner
                            // and name as read.
                            if (operationDescription.toString().startsWith("TBSCAN")) {
                                tables.add(new PlanMetadata.Table(objectOwner, objectName));
                            }
                            BigDecimal c = resultSet.getBigDecimal(5);
                            // A null cost is kept as null, so costs stays aligned with objects.
                            Float cost = (c != null ? c.floatValue() : null);
                            costs.add(cost);
                        }
                        result[i] = new PlanMetadata(costs, objects, tables);

                        List<String> cleanupStatements = prepareContextChangeStatements(planCase.getCleanupStatements(), serverType);
                        int nextCode = 0;
                        // For the last case nextCode stays 0.
                        if (i + 1 < cases.length && cases[i + 1] != null) {
                            final List<String> nextStatements = prepareContextChangeStatements(cases[i + 1].getCleanupStatements(), serverType);
                            nextCode = nextStatements.hashCode();
                        }

                        // Rollback first drops this case's uncommitted work, whose plan rows were
                        // already read, then the cleanup runs and is committed whatever its
                        // outcome.
                        if (nextCode != cleanupCode) {
                            connection.rollback();
                            cleanupCode = nextCode;
                            executeContextChangeStatements(cleanupStatements, statement);
                            connection.commit();
                        }
                    }
                }
            } finally {
                // Runs even after an exception: restores the schema, commits, and restores the
                // caller's auto-commit setting.
                alterSchema(connection, getAuthorizationId());
                connection.commit();
                if (statement != null) {
                    statement.close();
                }
                connection.setAutoCommit(autoCommit);
            }
        } finally {
            LOCK.unlock();
        }

        return result;
    }

    @Override
    protected QueryPlan generatePlan(Connection con, String sql, Map<PlanGenerator.Param, String> params) throws SQLException {
        final QueryPlanBase result;
        LOCK.lock();
        try {
            final boolean autoCommit = con.getAutoCommit();
            // A single plan uses the id unchanged, with no per-case offset.
            final int localQueryPlanID = getQueryPlanId();
            PlanStep rootPlanStep;
            Statement statement = null;
            int serverVersion = connectionManager.getServerVersion().getMajor();
            try {
                alterSchema(con, getAuthorizationId());
                final String[] explainTables = DB2ResourceBundle.getString("ExplainTables", serverVersion).split(COMMA);
                for (int i = 0; i < explainTables.length; i++) {
                    String explainSql = DB2ResourceBundle.getString(explainTables[i], serverVersion);
                    createExplainPlanTable(con, localQueryPlanID, explainTables[i], explainSql);
                }
                // Unlike the batch path, table creation runs under the caller's auto-commit
                // setting.
                con.setAutoCommit(false);
                alterSchema(con, params == null ? null : params.get(PlanGenerator.Param.PARSING_USER));
                statement =
                    con.createStatement();
                // The statement is closed and a new one created after the schema switch back.
                statement.execute(MessageFormat.format(DB2ResourceBundle.getString("SetDataEmbExplainPlanTable", serverVersion),
                    String.valueOf(localQueryPlanID), sql));
                statement.close();
                alterSchema(con, getAuthorizationId());
                statement = con.createStatement();
                String query =
                    MessageFormat.format(DB2ResourceBundle.getString("GetDataEmbExplainPlanTable", serverVersion), DB2ResourceBundle.getString("GetDataEmbExplainColumns",
                        serverVersion), MessageFormat.format(DB2ResourceBundle.getString("GetDataEmbExplainPlanFrom", serverVersion), String.valueOf(localQueryPlanID)));
                StatementExecutor.executeQuery(connectionManager, statement, query);
                ResultSet resultSet = statement.getResultSet();
                final Map<Integer, PlanStep> nodes = new HashMap<Integer, PlanStep>();
                rootPlanStep = null;

                final Map<Integer, Integer> parents = new HashMap<Integer, Integer>();
                // Each row becomes a node; rows with a negative parent id are skipped by addStep.
                while (resultSet.next()) {
                    addStep(resultSet, nodes, parents);
                }

                // Every id except 1 is attached to its parent's children; the order of children
                // follows HashMap key order, not row order.
                for (Integer key : parents.keySet()) {
                    if (!key.equals(1)) {
                        PlanStep parent = nodes.get(parents.get(key));
                        parent.getChildren().add(nodes.get(key));
                    }
                }
                // With no rows, or no row with id 1, the plan gets a null root.
                if (nodes.size() > 0) {
                    rootPlanStep = nodes.get(1);
                }
                result = new QueryPlanBase(rootPlanStep);
                statement.close();
            } finally {
                alterSchema(con, getAuthorizationId());
                // Rolls back the explain rows and anything done under the parsing user before
                // restoring auto-commit.
                if (!con.getAutoCommit()) {
                    con.rollback();
                }
                con.setAutoCommit(autoCommit);
                if (statement != null) {
                    statement.close();
                }
            }
        } finally {
            LOCK.unlock();
        }
        return result;
    }

    /**
     * Reads one plan row: 1 id, 2 parent id, 3 object name, 4 owner, 5 object type, 6 operator, 7
     * total cost, and 8 onward the extra columns in getExtraInfoColumns order. Returns false and
     * records nothing when the parent id is negative.
     */
    boolean addStep(ResultSet resultSet, Map<Integer, PlanStep> nodes, Map<Integer, Integer> parents) throws SQLException {
        final PlanStepBase stepBase = new PlanStepBase();
        final int id = resultSet.getInt(1);
        final int parentId = resultSet.getInt(2);
        if (parentId < 0) {
            return false;
        }
        final String operationType = resultSet.getString(6);
        stepBase.setOperation(new Operation(operationType, ""));
        stepBase.setTotalCost(resultSet.getFloat(7));
        final String objectOwner = resultSet.getString(4);
        // Only the owner is trimmed; the object name is stored as read.
        stepBase.setObjectOwner(objectOwner == null ? null : objectOwner.trim());
        final String objectName = resultSet.getString(3);
        stepBase.setObjectName(objectName);
        final String objectType = resultSet.getString(5);
        stepBase.setObjectType(objectType);
        final Map<String, Object> map = stepBase.getExtraInformation();
        final PlanTableColumn[] extraInfoColumns = getExtraInfoColumns();
        for (int i = 0; i < extraInfoColumns.length; i++) {
            // Extra column i is read from result column 8 + i, so the query must list them in that
            // order.
            map.put(extraInfoColumns[i].getColumnKey(), (resultSet.getObject(8 + i)));
        }
        nodes.put(id, stepBase);
        // A repeated id replaces the node but keeps the first parent id recorded.
        if (parents.get(id) == null) {
            parents.put(id, parentId);
        }
        return true;
    }

    /**
     * When the table already exists, only EXPLAIN_STATEMENT has its rows for this id cleared;
     * otherwise the DDL runs. Returns true in both cases, and a failing create throws.
     */
    private boolean createExplainPlanTable(Connection con, int queryPlanId, String tableName, String createExplainPlanTableQuery) throws SQLException {
        boolean exists = doesTableExist(con, tableName);

        if (exists) {
            if ("EXPLAIN_STATEMENT".equals(tableName)) {
                emptyExplainPlanTables(con, queryPlanId);
            }
            return true;
        }

        Statement statement = con.createStatement();
        try {
            statement.execute(createExplainPlanTableQuery);
        } finally {
            statement.close();
        }

        return true;
    }

    /**
     * Deletes the rows for one plan id; any SQLException is swallowed, so a failed delete goes
     * unreported.
     */
    private void emptyExplainPlanTables(Connection con, int queryPlanId) {
        try {
            Statement statement = con.createStatement();
            String query = MessageFormat.format(DB2ResourceBundle.getString("EmptyEmbExplainPlanTables", 0), String.valueOf(queryPlanId));
            try {
                StatementExecutor.execute(connectionManager, statement, query);
            } finally {
                statement.close();
            }
        } catch (SQLException e) {
        }
    }

    protected boolean doesTableExist(Connection con, String tableName) {
        // The answer comes from the inherited getErrorQueryResults run on the formatted check
        // query.
        String checkQuery = MessageFormat.format(DB2ResourceBundle.getString("ExplainPlanExistsQuery", 0), tableName);
        return getErrorQueryResults(con, checkQuery);
    }

    @Override
    protected String getColumnsString() {
        return DB2ResourceBundle.getString("ExplainPlanExtraInformationNames", 0);
    }

    @Override
    protected String getColumnsLabelString() {
        return DB2ResourceBundle.getString("ExplainPlanExtraInformationLabels", 0);
    }

    // plan id taken from the trailing digits of the current time
    private int getQueryPlanId() {
        // A 13-digit millisecond count keeps its last 8 digits, at most 99,999,999, so the id fits
        // an int even with the batch offset; two calls in the same millisecond get the same id.
        return Integer.valueOf(String.valueOf(System.currentTimeMillis()).substring(5));
    }

    private String getAlterSchemaStatement(final String schemaName) {
        return MessageFormat.format(DB2ResourceBundle.getString("SetCurrentSchema", 0), schemaName);
    }

    private String getAuthorizationId() {
        // Upper-cased, since it is used as the schema name that holds the explain tables; null
        // when there is no identifier or user name.
        if (connectionManager.getServerIdentifier() != null && connectionManager.getServerIdentifier().getUserName() != null) {
            return connectionManager.getServerIdentifier().getUserName().toUpperCase();
        } else {
            return null;
        }
    }

    /*
     * Sets the given schema name as the CURRENT SCHEMA; failures are ignored.
     */
    private void alterSchema(final Connection connection, final String schemaName) {
        try {
            Statement statement = connection.createStatement();
            // The success flag from executeSingleCommand is ignored, so a schema that fails to
            // apply goes unnoticed.
            executeSingleCommand(statement, getAlterSchemaStatement(schemaName));
            statement.close();
        } catch (SQLException e) {
            // ignore it
        }
    }

}
