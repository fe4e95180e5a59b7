package com.lanronia.sql.model.ifaces;

import com.lanronia.sql.model.infrastructure.EnumParserVersion;

/**
 * Stand-in for the maker's SQL parser: one statement of a script.
 */
public interface IStatementContainer
{
	IStatement getStatement();

	interface IStatement
	{
		/** @return the statement's text as the server takes it */
		String getExecutableSQL(EnumParserVersion version);
	}
}
