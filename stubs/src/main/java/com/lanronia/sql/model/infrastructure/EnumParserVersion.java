package com.lanronia.sql.model.infrastructure;

/**
 * Stand-in for the maker's SQL parser: the SQL dialects it reads.
 */
public enum EnumParserVersion
{
	ORACLE, DB2, SQLSERVER, SYBASE, POSTGRESQL
}
