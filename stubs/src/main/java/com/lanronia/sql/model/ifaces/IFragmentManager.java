package com.lanronia.sql.model.ifaces;

import com.lanronia.sql.model.infrastructure.EnumCharacterSet;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the maker's SQL parser: splits a script into its statements.
 * A parse answers the manager itself, holding the outcome of that parse.
 */
public interface IFragmentManager
{
	IFragmentManager parse(String text) throws IOException;

	IFragmentManager parse(File file, EnumCharacterSet characterSet)
			throws IOException;

	boolean isSuccess();

	/** @return the error events of the last parse */
	List<?> getErrors();

	IStatementContainer[] getStatements();
}
