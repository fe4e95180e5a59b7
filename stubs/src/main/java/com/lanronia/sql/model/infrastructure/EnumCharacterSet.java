package com.lanronia.sql.model.infrastructure;

/**
 * Stand-in for the maker's SQL parser: the character set of a script file.
 */
public enum EnumCharacterSet
{
	UTF_8("UTF-8"), ISO_8859_1("ISO-8859-1");

	private final String charsetName;

	private EnumCharacterSet(String charsetName)
	{
		this.charsetName = charsetName;
	}

	public String getCharsetName()
	{
		return charsetName;
	}
}
