/*
 * Runs PostgreSQL EXPLAIN with XML output and turns the XML into plan data for the base plan
 * generator. getPlansMetadata handles a batch of cases: it applies each case's setup statements,
 * runs the statement, explains it, and reduces every plan to a total cost and a flattened
 * operation string built by getOperation. generatePlan explains one query and builds a tree of
 * plan steps, recursing through nested plans with addStep. Both paths prepend the same
 * resource-bundle EXPLAIN prefix and read the "QUERY PLAN" column as SQLXML. The connection
 * manager inherited from the base class supplies the server type used to prepare setup statements.
 */
package com.lanronia.plan.core.facilities.queryplan.postgresql;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.plan.core.core.ConnectionManager;
import com.lanronia.plan.core.core.postgresql.PostgreSQLResourceBundle;
import com.lanronia.plan.core.facilities.queryplan.PlanGenerator;
import com.lanronia.plan.core.facilities.queryplan.core.PlanGeneratorBase;
import com.lanronia.plan.core.model.CaseContext;
import com.lanronia.plan.core.model.Operation;
import com.lanronia.plan.core.model.PlanMetadata;
import com.lanronia.plan.core.model.PlanStep;
import com.lanronia.plan.core.model.QueryPlan;
import com.lanronia.plan.core.model.infrastructure.PlanStepBase;
import com.lanronia.plan.core.model.infrastructure.QueryPlanBase;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PostgreSQLPlanGenerator extends PlanGeneratorBase {

    public PostgreSQLPlanGenerator(ConnectionManager connectionManager) {
        super(connectionManager);
    }

    /**
     * Returns an array parallel to queries; an entry stays null when the case is null, its setup
     * fails, its statement fails, or its plan cannot be parsed.
     */
    @Override
    public PlanMetadata[] getPlansMetadata(CaseContext[] queries,
        Connection connection, Map<PlanGenerator.Param, String> sessionOptions)
        throws SQLException {
        if (queries == null) {
            return null;
        }
        EnumServerType serverType = connectionManager.getServerType();
        // Saved so the finally block can restore the caller's auto-commit mode after the batch's
        // manual transactions.
        boolean autoCommit = connection.getAutoCommit();        
        
        Statement stmt = null;
        PlanMetadata[] metadata = new PlanMetadata[queries.length];
        // Holds the hash of the last setup list that was run; 0 means none, so the first case's
        // setup always runs unless its list happens to hash to 0.
        int setupHash = 0;
        try {
            connection.setAutoCommit(false);
            stmt = connection.createStatement();            
            for (int i = 0; i < queries.length; i++) {
                if (queries[i] == null) {
                    continue;
                }
                int newSetupHash;
                try {
                    // setup statements are only run again when they differ from the previous query's
                    List<String> contextChangeStatements = 
                        prepareContextChangeStatements(
                            queries[i].getSetupStatements(), serverType);
                    // List.hashCode depends on every statement and its order, so repeating the
                    // same setup list yields the same hash and skips re-execution.
                    newSetupHash = contextChangeStatements.hashCode();
                    if (newSetupHash != setupHash) {
                        setupHash = newSetupHash;
                        if (!executeContextChangeStatements(
                            contextChangeStatements, stmt)) {
                            // no plan without its setup; the next case runs it again
                            setupHash = 0;
                            connection.rollback();
                            continue;
                        }
                        // Committed so the setup survives the rollbacks below, which undo only the
                        // explained statement.
                        connection.commit();
                    }
                } catch (SQLException e) {}
                
                // The statement is executed first; a case whose statement fails gets no explain
                // and keeps a null entry.
                boolean succeeded = executeSingleCommand(stmt, queries[i].getStatement());
                if (succeeded) {
                    // The bundle string is a prefix: the case's SQL is appended directly, so the
                    // prefix must end with whatever separator EXPLAIN needs.
                    StringBuilder query = new StringBuilder(PostgreSQLResourceBundle.getString("ShowAllExplainPlanTable"));
                    query.append(queries[i].getStatement());
                    executeSingleCommand(stmt, query.toString());
                    // Each result row holds one XML plan document; each row adds one cost and one
                    // operation string, kept in the same order.
                    ResultSet results = stmt.getResultSet();
                    LinkedList<String> operations = new LinkedList<String>();
                    LinkedList<Float> costs = new LinkedList<Float>();
                    try
                    {
                    while (results.next()) {
                        SQLXML sqlXmlResult = results.getSQLXML("QUERY PLAN");
                        InputStream binaryStream = sqlXmlResult.getBinaryStream();
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        // With this feature the parser rejects any document containing a DOCTYPE
                        // declaration instead of processing it.
                        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        DocumentBuilder parser = factory.newDocumentBuilder();
                        Document document = parser.parse(binaryStream);
                        document.getDocumentElement().normalize();
                        NodeList planList = document.getElementsByTagName("Plan");
                        // Only the first Plan element in document order is used as the root plan
                        // for this row.
                        Node plan = planList.item(0);
                        Element eElement = (Element) plan;
                        // The first Total-Cost under the root Plan supplies the row's cost; a
                        // missing element or a non-numeric value throws and is caught below.
                        String stringCost =
                        eElement.getElementsByTagName("Total-Cost").item(0).getTextContent();
                                    
                        StringBuilder operation = new StringBuilder("");
                        // The root operation comes first; every nested Plan under the first Plans
                        // element is appended after it in document order, with no separator
                        // between nodes, e.g. "Hash Join" then "Seq Scan" gives "Hash JoinSeq
                        // Scan".
                        operation = getOperation(eElement, operation);
                        
                        NodeList plans = eElement.getElementsByTagName("Plans");
                        if (plans !=null && plans.getLength() > 0)
                        {
                            Element ePlans = (Element) plans.item(0);
                            // getElementsByTagName searches all descendants, so plans nested at
                            // any depth are flattened into one string.
                            NodeList allPlans = ePlans.getElementsByTagName("Plan");
                    
                            for (int j = 0; j < allPlans.getLength(); j++) {
                                Node nNode = allPlans.item(j);
                                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element ePlan = (Element) nNode;
                                    operation = getOperation(ePlan, operation);
                                }
                            }
                        }
                        operations.add(operation.toString());
                        Float cost = Float.parseFloat(stringCost);
                        costs.add(cost);
                    }
                    // Assigned only after every row is parsed, so a failure on any row leaves this
                    // case's entry null.
                    metadata[i] = new PlanMetadata(costs, operations);
                    
                    }
                    catch (Exception e)
                    {
                        // A parse failure is printed and the loop moves on; the rollback below
                        // still runs for this case.
                        e.printStackTrace();
                    }
                }
                // the statement ran only to be explained: undo what it changed
                connection.rollback();
            }
        } finally {
            // Also covers the path where an exception leaves a transaction open before auto-commit
            // is restored.
            connection.rollback();
            connection.setAutoCommit(autoCommit);
            if (stmt != null) {
                stmt.close();
            }
        }
        return metadata;
    }

    /**
     * Appends the node type of the plan element and, for index operations,
     * the schema and index name.
     */
    protected StringBuilder getOperation(Element eElement, StringBuilder operation) {
        // Searches descendants too; item(0) is the first Node-Type in document order under the
        // element, and an element without one contributes an empty string.
        NodeList nodeTypeList = eElement.getElementsByTagName("Node-Type");

        String nodeType = "";
        if (nodeTypeList != null && nodeTypeList.getLength() > 0)
        {
            nodeType = nodeTypeList.item(0).getTextContent();
        }
        
        operation.append(nodeType); 
        
        NodeList ownerList = eElement.getElementsByTagName("Schema");
        String owner = ""; 
        if (ownerList != null && ownerList.getLength() > 0)
        {
            owner = ownerList.item(0).getTextContent();  
        }
        
        // Only node types containing "Index" or "INDEX" get extra detail, e.g. Node-Type "Index
        // Scan", Schema "public", Index-Name "idx_a" appends "Index Scan--INDEX--public--idx_a".
        if (nodeType.contains("Index") || nodeType.contains("INDEX") )
        {
            // Assumes an index node carries an Index-Name element; item(0) is null otherwise.
            String indexName =
                eElement.getElementsByTagName("Index-Name").item(0).getTextContent();
            
            if (!StringUtils.isEmpty(indexName))
            {
                operation.append("--");
                operation.append("INDEX");

                // The schema is added only when the index name is non-empty, and sits between the
                // INDEX marker and the name.
                if (!StringUtils.isEmpty(owner))
                {
                    owner = owner.trim();
                    operation.append("--");
                    operation.append(owner); 
                }
    
                indexName = indexName.trim();
                operation.append("--");
                operation.append(indexName);
            }
        }
        return operation;
    }

    @Override
    protected String getColumnsString() {
        return "";
    }

    @Override
    protected String getColumnsLabelString() {
        return "";
    }

    /**
     * Explains one query and returns a tree rooted at the first row's root step, or null when the
     * explain returns no rows.
     */
    @Override
    protected QueryPlan generatePlan(Connection connection, String query,
            Map<PlanGenerator.Param, String> sessionOptions) throws SQLException {
        QueryPlan queryPlan = null;
        Statement planStatement = null;
        
        try
        {
            planStatement = connection.createStatement();
            // Same prefix-plus-query construction as in getPlansMetadata.
            StringBuilder explainQuery = new StringBuilder(PostgreSQLResourceBundle.getString("ShowAllExplainPlanTable"));
            explainQuery.append(query);
            planStatement.execute(explainQuery.toString());
            List<PlanStep> steps = new ArrayList<PlanStep>();
            ResultSet results = planStatement.getResultSet();
            PlanStep root=null;
            while (results.next()) {
                SQLXML sqlXmlResult = results.getSQLXML("QUERY PLAN");
                InputStream binaryStream = sqlXmlResult.getBinaryStream();
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder parser = factory.newDocumentBuilder();
                Document document = parser.parse(binaryStream);
                document.getDocumentElement().normalize();
                NodeList planList = document.getElementsByTagName("Plan");
                Node plan = planList.item(0);
                Element eElement = (Element) plan; 
                // Every row's root step goes into steps, each carrying its own subtree.
                addStep(eElement, steps);
            }
            if (steps.size() > 0) {
                int index = steps.size() - 1;
                // Walks from the last step down to index 0, so the plan finally kept wraps
                // steps.get(0); e.g. with two rows, index 1 then index 0 is used.
                while (index >= 0) {
                    root = steps.get(index--);
                    queryPlan = new QueryPlanBase(root);            
                }
            }
            return queryPlan;
        }
        catch (SQLException exception)
        {
            throw exception;
        }
        catch (Exception exception)
        {
            // XML parser errors and number format errors are wrapped, so callers see only
            // SQLException.
            throw new SQLException(exception);
        }
        finally
        {
            if (planStatement != null) {
                planStatement.close();
            }
        }
    }
    
    /**
     * Appends a step for this plan element to the given list, then recurses so that each nested
     * plan becomes a child of that step.
     */
    private boolean addStep(Element eElement, List<PlanStep> parentStepList) {
        PlanStepBase planStep = new PlanStepBase();
        NodeList nodeTypeList = eElement.getElementsByTagName("Node-Type");

        String objectType = "";
        if (nodeTypeList != null && nodeTypeList.getLength() > 0)
        {
            objectType = nodeTypeList.item(0).getTextContent();  
        }
        
        // MessageFormat fills {0} with the node type, e.g. "Seq Scan" becomes "Seq Scan
        // STATEMENT".
        final String STATEMENT_STEP = "{0} STATEMENT";
        Operation operation = new Operation(MessageFormat.format(STATEMENT_STEP, objectType), "");
        planStep.setOperation(operation);
        // A missing Total-Cost or a non-numeric cost throws out of this method; generatePlan wraps
        // that in an SQLException.
        String stringCost =
        eElement.getElementsByTagName("Total-Cost").item(0).getTextContent();
        planStep.setTotalCost(Float.parseFloat(stringCost));
        planStep.setObjectType(objectType);
       
        // The step is added before its children, so parents precede children in the list.
        parentStepList.add(planStep);
        NodeList plans = eElement.getElementsByTagName("Plans");
        if (plans !=null && plans.getLength() > 0)
        {
            Element ePlans = (Element) plans.item(0);
            // Direct children only, unlike getOperation; deeper plans are reached through the
            // recursion, which keeps the nesting as a tree.
            NodeList allPlans = ePlans.getChildNodes();
    
            for (int j = 0; j < allPlans.getLength(); j++) {
                Node nNode = allPlans.item(j);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element ePlan = (Element) nNode;
                    addStep(ePlan, planStep.getChildren());
                }
            }
            // Both branches return true, so the result does not show whether children were found.
            return true;
        }
        else {
        return true;
        }
    }
}
