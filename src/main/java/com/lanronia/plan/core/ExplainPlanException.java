package com.lanronia.plan.core;

/**
 * exception class for informing that something went wrong with explain plan
 */
public class ExplainPlanException extends Exception{

	/**
	 * Keeps the serialized form of this exception stable across builds.
	 */
	private static final long serialVersionUID = 366796750087751943L;

	/**
	 * @param msg exception message
	 */
	public ExplainPlanException(String msg) {
		
		super(msg);
		
	}

	/**
	 * @param msg exception message
	 * @param e exception
	 */
	public ExplainPlanException(String msg, Throwable e) {
		
		super(msg, e);
		
	}
	
}
