package com.lanronia.plan.core.facilities.queryplan.sqlserver.digester;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.RegexRules;
import org.apache.commons.digester.SimpleRegexMatcher;
import org.xml.sax.SAXException;

/**
 * This is for internal use to create XMLPlans using SAX parsing. XMLPlanDigester consists of a 
 * {@link Digester} and a {@link PlanStepRuleSet}.
 * 
 * @see Digester
 */
public class XMLPlanDigester {

	protected Digester digester;
	private String statement;

	/**
	 * Creates a XMLPlanDigester using the passed in statement {@code statement} and defaults.
	 * 
	 * @param statement The defined statement that is used to find the statement in the XML Plan. 
	 */
	public XMLPlanDigester(String statement) {
		this.statement = statement;
		this.digester = new Digester();
		this.digester.setValidating(false);
		// Do not resolve external entities or DTDs
		try {
			// External entities and external DTD loading are turned off, so parsing reads nothing
			// beyond the given reader.
			this.digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
			this.digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			this.digester.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			// A parser lacking these features is still used; the error is only printed.
			e.printStackTrace();
		}
		SimpleRegexMatcher regexMatcher = new SimpleRegexMatcher();
		this.digester.setRules(new RegexRules(regexMatcher));
		this.digester.addRuleSet(new PlanStepRuleSet());
	}

	/**
	 * Loads the XML parsed using the passed in reader {@code readerSource}. The 
	 * reader should contain a valid XML file.
	 * 
	 * @param readerSource The reader of an actualized XML Plan 
	 * @return The parsed XML as a Map of {@link XMLPlanStep}.
	 * @throws RuntimeException if the XML can't be read or parsed
	 */
	public Map<String,Object> load(Reader readerSource) {
		Map<String,Object> params = new HashMap<String,Object>();
		// Whitespace is stripped as for StmtText, so the match ignores formatting.
		params.put(XMLPlanStrings.STATEMENT, statement.replaceAll("\\s", ""));
		this.digester.push(XMLPlanStrings.PARAMS, params);
		try {
			// Returns the root, the first object pushed on the main stack: StatementRule's step
			// map, or the empty map from finish.
			return (Map<String, Object>) this.digester.parse(readerSource);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}
	}

}
