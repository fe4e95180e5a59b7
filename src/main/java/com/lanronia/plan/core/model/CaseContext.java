package com.lanronia.plan.core.model;

import java.util.List;

/**
 * This class represents a case: a statement together with the session
 * statements run before and after its plan is generated.
 * 
 *
 */
public class CaseContext {

	private String statement;
	private List<String> setupStatements;
	private List<String> cleanupStatements;
	private String initialStatement;

	/**
	 * Constructor that builds a case with the input parameters.
	 * 
	 * @param statement the statement whose plan is wanted.
	 * @param setupStatements the session statements run before it.
	 * @param cleanupStatements the session statements run after it.
	 * @param initialStatement the statement as first written, or null.
	 */
	public CaseContext(String statement, List<String> setupStatements,
			List<String> cleanupStatements, String initialStatement) {
		this.statement = statement;
		this.setupStatements = setupStatements;
		this.cleanupStatements = cleanupStatements;
		this.initialStatement = initialStatement;
	}

	public String getStatement() {
		return statement;
	}

	public List<String> getSetupStatements() {
		return setupStatements;
	}

	public List<String> getCleanupStatements() {
		return cleanupStatements;
	}

	public String getInitialStatement() {
		return initialStatement;
	}
}
