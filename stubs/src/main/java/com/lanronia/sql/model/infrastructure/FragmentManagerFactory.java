package com.lanronia.sql.model.infrastructure;

import com.lanronia.sql.model.ifaces.IFragmentManager;
import com.lanronia.sql.model.ifaces.IStatementContainer;
import com.lanronia.sql.parsingframework.ifaces.IErrorEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's SQL parser: creates the fragment manager that
 * splits a script of the given dialect into statements. A statement ends at
 * a semicolon outside quotes and comments, and at a line holding only GO
 * (SQL Server, Sybase) or only a slash (Oracle); its text keeps its comments.
 */
public final class FragmentManagerFactory
{
	private FragmentManagerFactory()
	{
	}

	public static IFragmentManager createFragmentManager(
			EnumParserVersion version)
	{
		return new FragmentManager(version);
	}

	private static final class FragmentManager implements IFragmentManager
	{
		private final EnumParserVersion version;
		private final List<IErrorEvent> errors = new ArrayList<IErrorEvent>();
		private final List<IStatementContainer> statements = new ArrayList<IStatementContainer>();

		private FragmentManager(EnumParserVersion version)
		{
			this.version = version;
		}

		public IFragmentManager parse(String text)
		{
			errors.clear();
			statements.clear();
			split(text);
			return this;
		}

		public IFragmentManager parse(File file, EnumCharacterSet characterSet)
				throws IOException
		{
			return parse(new String(Files.readAllBytes(file.toPath()),
					characterSet.getCharsetName()));
		}

		public boolean isSuccess()
		{
			return errors.isEmpty();
		}

		public List<?> getErrors()
		{
			return errors;
		}

		public IStatementContainer[] getStatements()
		{
			return statements.toArray(new IStatementContainer[statements.size()]);
		}

		private boolean isSeparatorLine(String line)
		{
			if (version == EnumParserVersion.ORACLE)
			{
				return "/".equals(line);
			}
			return (version == EnumParserVersion.SQLSERVER || version == EnumParserVersion.SYBASE)
					&& "GO".equalsIgnoreCase(line);
		}

		private void split(String text)
		{
			StringBuffer current = new StringBuffer();
			int length = text.length();
			boolean lineStart = true;
			int i = 0;
			while (i < length)
			{
				if (lineStart)
				{
					lineStart = false;
					int end = text.indexOf('\n', i);
					if (end < 0)
					{
						end = length;
					}
					if (isSeparatorLine(text.substring(i, end).trim()))
					{
						addStatement(current);
						i = end;
						continue;
					}
				}
				char c = text.charAt(i);
				char next = i + 1 < length ? text.charAt(i + 1) : 0;
				int end;
				if (c == '\'' || c == '"')
				{
					end = closingQuote(text, i);
					if (end < 0)
					{
						addError(text, i, "Unterminated quote");
						return;
					}
					end++;
				}
				else if (c == '-' && next == '-')
				{
					end = text.indexOf('\n', i);
					if (end < 0)
					{
						end = length;
					}
				}
				else if (c == '/' && next == '*')
				{
					end = text.indexOf("*/", i + 2);
					if (end < 0)
					{
						addError(text, i, "Unterminated comment");
						return;
					}
					end += 2;
				}
				else if (c == ';')
				{
					addStatement(current);
					i++;
					continue;
				}
				else
				{
					lineStart = c == '\n';
					end = i + 1;
				}
				current.append(text, i, end);
				i = end;
			}
			addStatement(current);
		}

		private static int closingQuote(String text, int start)
		{
			char quote = text.charAt(start);
			int i = start + 1;
			while (i < text.length())
			{
				if (text.charAt(i) == quote)
				{
					if (i + 1 < text.length() && text.charAt(i + 1) == quote)
					{
						i += 2;
						continue;
					}
					return i;
				}
				i++;
			}
			return -1;
		}

		private void addError(String text, int index, String what)
		{
			int line = 1;
			int lineStart = 0;
			for (int i = 0; i < index; i++)
			{
				if (text.charAt(i) == '\n')
				{
					line++;
					lineStart = i + 1;
				}
			}
			final String message = what + " at line " + line + ", column "
					+ (index - lineStart + 1);
			errors.add(new IErrorEvent()
			{
				public String getMessage()
				{
					return message;
				}
			});
		}

		private void addStatement(StringBuffer current)
		{
			final String sql = current.toString().trim();
			current.setLength(0);
			if (sql.length() == 0)
			{
				return;
			}
			statements.add(new IStatementContainer()
			{
				public IStatement getStatement()
				{
					return new IStatement()
					{
						public String getExecutableSQL(EnumParserVersion version)
						{
							return sql;
						}
					};
				}
			});
		}
	}
}
