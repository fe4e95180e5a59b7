package com.lanronia.plan.core.facilities.queryplan.sqlserver;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.plan.core.core.ConnectionManager;
import com.lanronia.plan.core.core.sqlserver.SQLServerResourceBundle;
import com.lanronia.plan.core.facilities.queryplan.PlanGenerator;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is the main implementation of the query plan generation facility
 * for SQL Server. This implementation relies on the <code>SET SHOWPLAN &lt;...&gt;</code>
 * command set to determine what the query plan is, then synthesizes a plan object
 * from that output.
 *
 */
public class SQLServerPlanGenerator extends SQLServerXMLPlanGenerator {

    /**
     * Column holding the row's statement type. Other columns read here are 2 (compared to group
     * rows by statement), 3 node id, 4 parent id, 5 physical operation, 6 logical operation, 7
     * object string and 13 cost.
     */
    private static final int STMT_TYPE_COLUMN = 16;
    // Statement types whose rows are skipped
    private static final List<String> FILTERED_STMT_TYPES;

    static {
        // These are matched with List.contains, so the check is case-sensitive, unlike the
        // case-insensitive PLAN_ROW check.
        FILTERED_STMT_TYPES = new ArrayList<String>();
        FILTERED_STMT_TYPES.add("RETURN");
        FILTERED_STMT_TYPES.add("ASSIGN");
    }

    public SQLServerPlanGenerator(ConnectionManager cm) {
        super(cm);
        this.extraInformationShownColumnCount = 5;
    }

    /**
     * Obtains the string used to set the SHOWPLAN options. Both get and
     * set statements depend on the same string; they vary based on state
     * being used.
     * @param forOn Whether or not this is for "ON".
     * @return The proper set statement.
     */
    private String getShowPlanSetStatement(boolean forOn) {
        // Callers pair the on and off statements so the connection never stays in SHOWPLAN mode.
        String query = null;
        if (forOn) {
            query = SQLServerResourceBundle.getString("ShowAllExplainPlanTable");
        } else {
            query = SQLServerResourceBundle.getString("NoShowAllExplainPlanTable");
        }
        return query;
    }

    @Override
    protected PlanMetadata getPlanMetadata(Connection connection,
            EnumServerType serverType, Statement generationStatement,
            CaseContext context) throws SQLException {
        // Apply the setup statements of the context first
        try {
            List<String> setupStatements = prepareContextChangeStatements(
                    context.getSetupStatements(), serverType, true);
            // If setup reports failure, the case is rolled back and cleaned up, and the null
            // return here bypasses the XML fallback in the later finally block. A SQLException
            // from setup is ignored and generation continues.
            if (!executeContextChangeStatements(setupStatements,
                    generationStatement)) {
                // no plan without its setup: undo it and skip the case
                connection.rollback();
                executeContextChangeStatements(prepareContextChangeStatements(
                        context.getCleanupStatements(), serverType, false),
                        generationStatement);
                connection.commit();
                return null;
            }
            connection.commit();
        } catch (SQLException ex) {
        }
        PlanMetadata metaData = null;
        try {
            // Turn on SHOWPLAN
            executeSingleCommand(generationStatement,
                    getShowPlanSetStatement(true));

            // Execute the statement; the plan rows come back as its result set
            boolean explainPlansAllowed = executeSingleCommand(
                    generationStatement, context.getStatement());

            // When the statement yields no plan, metaData stays null, and the finally block falls
            // back to the XML plan generator.
            if (!explainPlansAllowed) {
                // Turn SHOWPLAN off and clean up the context
                executeSingleCommand(generationStatement,
                        getShowPlanSetStatement(false));

                List<String> cleanStatements = prepareContextChangeStatements(
                        context.getCleanupStatements(), serverType, false);
                executeContextChangeStatements(cleanStatements,
                        generationStatement);
                connection.commit();
            } else {
                //The showplan succeeded and we have "execution plan" available in the resultset
                List<Float> costs = new LinkedList<Float>();
                List<String> operations = new LinkedList<String>();
                List<PlanMetadata.Table> tablesScanned = new LinkedList<PlanMetadata.Table>();

                ResultSet returnedRs = generationStatement.getResultSet();
                String selectText = "";
                // Only the last statement's rows are kept, because a change in column 2 discards
                // the lists built so far. A null in column 2 throws here and leads to the
                // fallback.
                while (returnedRs.next()) {
                    String stmtType = returnedRs.getString(STMT_TYPE_COLUMN);
                    if (FILTERED_STMT_TYPES.contains(stmtType)) {
                        continue;
                    }
                    String nextSelectText = returnedRs.getString(2);
                    if (!nextSelectText.equals(selectText)) {
                        // parse for a new statement; blow out what we have
                        selectText = nextSelectText;
                        operations = new LinkedList<String>();
                        costs = new LinkedList<Float>();
                        tablesScanned = new LinkedList<PlanMetadata.Table>();
                    }

                    if (PLAN_ROW.equalsIgnoreCase(stmtType)) {
                        String physicalOperationAndObject = returnedRs.getString(5);
                        // Each OBJECT:(...) part yields its own operation entry. With none, the
                        // raw physical operation is used.
                        List<ObjectInfo> objectInfos = ObjectInfo.createObjectInfos(
                                physicalOperationAndObject,
                                returnedRs.getString(7));
                        if (!objectInfos.isEmpty()) {
                            for (ObjectInfo objInfo : objectInfos) {
                                if (objInfo.getScannedTable() != null) {
                                    tablesScanned.add(objInfo.getScannedTable());
                                }
                                operations.add(objInfo.getUpdatedOperation());
                            }
                        } else {
                            operations.add(physicalOperationAndObject);
                        }
                    } else {
                        operations.add(stmtType);
                    }

                    Float queryCost = returnedRs.getFloat(13);
                    if (queryCost != null) {
                        queryCost = (float) roundDouble(queryCost.floatValue(),
                                4);
                    }
                    // One cost is added per row, but a row with several objects adds several
                    // operations, so costs and operations need not have the same length.
                    costs.add(queryCost);
                }
                // Turn SHOWPLAN off and clean up the context
                executeSingleCommand(generationStatement,
                        getShowPlanSetStatement(false));
                List<String> cleanStatements = prepareContextChangeStatements(
                        context.getCleanupStatements(), serverType, false);
                executeContextChangeStatements(cleanStatements,
                        generationStatement);
                connection.commit();
                metaData = new PlanMetadata(costs, operations, tablesScanned);
            }
        } catch (Exception ex) {
            // Cleanup runs even after a failed plan read. If it throws, that exception still
            // propagates after the fallback in finally has run.
            connection.rollback();
            // Clean up the context before falling back to the XML plan
            List<String> cleanStatements = prepareContextChangeStatements(
                    context.getCleanupStatements(), serverType, false);
            executeContextChangeStatements(cleanStatements,
                    generationStatement);
            connection.commit();
        } finally {
            if (metaData == null) {
                metaData = super.getPlanMetadata(connection, serverType,
                        generationStatement, context);
            }
        }
        return metaData;
    }

    /**
     * Generates the plan through SHOWPLAN; falls back to the XML plan
     * generator if no plan could be generated.
     */
    @Override
    public QueryPlan generatePlan(String query, List<String> setupStatements,
            List<String> postSetupStatements, Map<PlanGenerator.Param, String> options)
            throws SQLException {
        Connection connection = connectionManager.getConnection();
        EnumServerType currentServerType = this.connectionManager.getServerType();
        // Auto-commit is restored and the connection is closed on every path.
        boolean originalAutoCommitSetting = connection.getAutoCommit();
        QueryPlan result = null;
        try {
            Statement generationStatement = null;
            try {
                generationStatement = connection.createStatement();

                List<String> preparedStatements = prepareContextChangeStatements(
                        setupStatements, currentServerType, true);
                executeContextChangeStatements(preparedStatements,
                        generationStatement);
            } finally {
                try {
                    if (generationStatement != null) {
                        generationStatement.close();
                    }
                } catch (SQLException sqlEx) {
                }
            }

            // Any exception from setup or generation is caught below, so a failure shows up as a
            // null result and goes to the XML fallback.
            result = generatePlan(connection, query, options);
        } catch (Exception ex) {
            // Run the cleanup statements after a failed generation
            Statement cleanupStatement = null;
            try {
                // Cleanup after a failure runs in auto-commit mode with postSetupStatements. On
                // success, this method does not run them.
                connection.setAutoCommit(true);
                cleanupStatement = connection.createStatement();
                List<String> cleanStatements = prepareContextChangeStatements(
                        postSetupStatements, currentServerType, false);
                executeContextChangeStatements(cleanStatements,
                        cleanupStatement);
            } finally {
                try {
                    if (cleanupStatement != null) {
                        cleanupStatement.close();
                    }
                } catch (SQLException sqlEx) {
                }
            }
        } finally {
            try {
                if (result == null) {
                    // The fallback receives the same setup and post-setup lists, so the setup
                    // statements run again there.
                    result = super.generatePlan(query, setupStatements,
                            postSetupStatements, options);
                }
            } finally {
                try {
                    // Uncommitted work is rolled back before the original auto-commit setting is
                    // restored.
                    if (!connection.getAutoCommit()) {
                        connection.rollback();
                    }
                    connection.setAutoCommit(originalAutoCommitSetting);
                    connection.close();
                } catch (SQLException ex) {
                }
            }
        }
        return result;
    }

    /**
     * Executes the command with SHOWPLAN turned on and builds the plan from
     * the returned rows.
     * 
     * @param connection
     *            The <code>Connection</code> to the DBMS.
     * @return the plan, or <code>null</code> if no step with children was found
     */
    protected QueryPlan generatePlan(Connection connection, String commandSQL,
            Map<PlanGenerator.Param, String> options) throws SQLException {

        QueryPlanBase result = null;
        Statement statement = null;
        try {
            statement = connection.createStatement();
            statement.execute(getShowPlanSetStatement(true));
            statement.close();

            statement = connection.createStatement();
            // With SHOWPLAN on, this returns plan rows rather than the results of the command.
            ResultSet statementResults = statement.executeQuery(commandSQL);
            List<PlanStep> resultRoots = new ArrayList<PlanStep>();
            while (statementResults.next()) {
                // addStep moves the cursor itself. It returns on a row it did not place, and
                // next() here then moves past that row.
                addStep(statementResults, resultRoots);
            }

            // Roots are scanned from the last one back, and the last root that has children
            // becomes the plan. If no root has children, the result is null.
            if (resultRoots.size() > 0) {
                // Now, here we do a trick on the SQL Server generated plan to
                // "bypass" anything that is only going to
                // say "return query results" -- we basically want to know what
                // the actual query is doing.

                for (int x = resultRoots.size() - 1; x >= 0; x--) {
                    PlanStep step = resultRoots.get(x);
                    if (step.getChildren().size() > 0) {
                        result = new QueryPlanBase(step);
                        break;
                    }
                }
            }
            // Close out the main Statement, which we won't use again
            statement.close();
        } finally {
            if (statement != null) {
                statement.close();
            }
            // Turn SHOWPLAN off again
            statement = connection.createStatement();
            // This runs in finally so the connection does not stay in SHOWPLAN mode after a
            // failure.
            statement.execute(getShowPlanSetStatement(false));
            statement.close();
        }
        return result;
    }

    /**
     * Adds the current row, then recurses for each following row whose parent (column 4) is either
     * this node (a child) or this node's parent (a sibling). It returns true only once the result
     * set is exhausted. A false return leaves the cursor on a row that belongs to a higher level,
     * which the caller checks again. Recursion depth grows with every child and sibling row.
     */
    private boolean addStep(ResultSet rs, List<PlanStep> nodeList)
            throws SQLException {
        PlanStepBase currentStep = new PlanStepBase();
        int nodeId = rs.getInt(3);
        int parentId = rs.getInt(4);
        String stmtType = rs.getString(STMT_TYPE_COLUMN);
        boolean physicalOperation = PLAN_ROW.equalsIgnoreCase(stmtType);
        Operation operation;
        if (physicalOperation) {
            String physOp = rs.getString(5);
            String logicOp = rs.getString(6);
            operation = new Operation(physOp, "");
            operation.getOptions().add(new OperationOption(logicOp, ""));
        } else {
            operation = new Operation(MessageFormat.format(STATEMENT_STEP,
                    new Object[] { stmtType }), "");
        }

        //Column descriptions are sequential in count, but their column indexes
        // are not; so, when
        // we add elements to the (ordered) collection that will be used to
        // display information, we
        // use the key (which is a name of a column in the report) to designate
        // how to retrieve the info
        // from the statement results.
        if (physicalOperation) {
            Map<String, Object> extraInfo = currentStep.getExtraInformation();
            String[] columnNames = getExtraInformationColumns();
            String[] columnIndexNums = SQLServerResourceBundle.getString(
                    "ExplainPlanExtraInformationIndexes").split(",");
            // Names and indexes pair by position, and if the counts differ no extra information is
            // stored. Each index entry is trimmed and parsed, so a non-numeric entry throws
            // NumberFormatException. For example, the name " Rows" paired with the index "9"
            // stores column 9 under "Rows".
            if (columnNames.length == columnIndexNums.length) {
                for (int x = 0; x < columnNames.length; x++) {
                    extraInfo.put(columnNames[x].trim(),
                            rs.getObject(Integer.parseInt(columnIndexNums[x].trim())));
                }
            }
        }

        currentStep.setOperation(operation);
        currentStep.setTotalCost(rs.getFloat(13));
        currentStep.setObjectType(stmtType);

        nodeList.add(currentStep);
        boolean locatedChild = false;
        // now, scan for children and siblings; a row with another parent ends this level
        while (rs.next()) {
            while (locatedChild == false) {
                int nextParentId = rs.getInt(4);
                if (nodeId == nextParentId) {
                    locatedChild = addStep(rs, currentStep.getChildren());
                } else if (nextParentId == parentId) {
                    locatedChild = addStep(rs, nodeList);
                } else {
                    return false;
                }
            }
        }

        return true;
    }

    private final static class ObjectInfo {

        private static final String SEPARATOR = "--";
        /**
         * Matches a bracketed three-part name with an optional fourth part, for example
         * [db].[dbo].[T].[IX].
         */
        private static final String OBJ_REGEX = "\\[[^\\]]+\\]\\.\\[[^\\]]+\\]\\.\\[[^\\]]+\\](\\.\\[[^\\]]+\\])?";
        private static final Pattern OBJ_PATTERN = Pattern.compile(OBJ_REGEX);
        /**
         * The match is reluctant, so each OBJECT:( part ends at its first closing parenthesis.
         */
        private static final String RAW_OBJ_REGEX = "OBJECT:\\((.+?)\\)";
        private static final Pattern RAW_OBJ_PATTERN = Pattern.compile(RAW_OBJ_REGEX);

        private String[] names;
        private String updatedOperation;
        private PlanMetadata.Table scannedTable;

        /**
         * Constructor.
         * 
         * @param fullName
         *            the raw object string, holding a three or four part
         *            bracketed name
         */
        private ObjectInfo(String operation, String fullName) {
            Matcher m = OBJ_PATTERN.matcher(fullName);
            // The name must contain a match, because otherwise group() throws
            // IllegalStateException.
            m.find();
            this.names = m.group().split("\\.");
            for (int x = 0; x < names.length; x++) {
                // Strips the brackets, so [db].[dbo].[T].[IX] gives db, dbo, T and IX.
                names[x] = names[x].substring(1, names[x].length() - 1);
            }
            // The check is case-sensitive. For example, "Index Seek" with the name above gives
            // "Index Seek--db--dbo--IX". concat(null) throws, so an Index operation needs a
            // four-part name.
            if (operation.contains("Index")) {
                updatedOperation = operation.concat(SEPARATOR).concat(getCatalog());
                updatedOperation = updatedOperation.concat(SEPARATOR).concat(
                        getSchema());
                updatedOperation = updatedOperation.concat(SEPARATOR).concat(
                        getIndex());
            } else {
                updatedOperation = operation;
            }
            // An operation that contains both words, such as "Clustered Index Scan", gets both the
            // extended text and a scanned table.
            if (operation.contains("Scan")) {
                scannedTable = new PlanMetadata.Table(getCatalog(), getSchema(),
                        getTable());
            }
        }

        public String getCatalog() {
            return this.names[0];
        }

        public String getSchema() {
            return this.names[1];
        }

        public String getTable() {
            return this.names[2];
        }

        public String getIndex() {
            return (names.length == 4) ? names[3] : null;
        }

        /** @return null if not a Scan operation */
        public PlanMetadata.Table getScannedTable() {
            return scannedTable;
        }

        public String getUpdatedOperation() {
            return updatedOperation;
        }

        /**
         * Extracts {@link ObjectInfo}s from every <code>OBJECT:(...)</code>
         * part of the given string.
         * 
         * @param rawObject
         *            the raw object string, may be <code>null</code>
         * @return list of {@link ObjectInfo}
         */
        public static List<ObjectInfo> createObjectInfos(String operation,
                String rawObject) {
            List<ObjectInfo> objInfos = new ArrayList<ObjectInfo>();
            // A null raw object gives an empty list.
            if (rawObject != null) {
                Matcher m = RAW_OBJ_PATTERN.matcher(rawObject);
                while (m.find()) {
                    String objStr = m.group();
                    objInfos.add(new ObjectInfo(operation, objStr));
                }
            }
            return objInfos;
        }
    }

}
