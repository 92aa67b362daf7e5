/*
 * Loads a whole UTF-8 file into memory, splits it into rows with a quote-aware parser and treats
 * the first row as the header. Column specs are matched to header positions once, and then each
 * later row goes to the handler with the line it starts on, the position map and the caller's
 * values list for the handler to fill. Read failures and an empty file become a CsvException, and
 * a CsvException thrown by the handler ends the read at that row.
 */
package com.selverel.cyzone.maquilladorvirtual.utils.csv;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads a CSV file whose first row is the header. Each column spec is mapped to the index of its
 * header name, else of its fallback name; a spec found under neither gets no entry. Every data
 * row then goes to the handler with that map. Fields may be quoted ("r,g,b"), with "" for a quote.
 */
public class CsvReader
{
	public enum CsvError
	{
		INVALID_ROW, MISSING_COLUMNS, READ_FAILED
	}

	public static class CsvException extends Exception
	{
		public final CsvError error;

		public CsvException(CsvError error)
		{
			this(error, "");
		}

		public CsvException(CsvError error, String detail)
		{
			// The message is the enum name with the detail appended directly, so each detail
			// begins with a space, for example "MISSING_COLUMNS no header in a.csv".
			super(error + detail);
			this.error = error;
		}
	}

	public interface RowHandler
	{
		/**
		 * lineNumber is the 1-based line where the row starts, row fields are not trimmed, and
		 * values is the same list passed to read.
		 */
		void handleRow(int lineNumber, String[] row, HashMap<ColumnSpec, Integer> keyIndexes, ArrayList values) throws CsvException;
	}

	public static void read(File file, ColumnSpec[] columns, RowHandler handler, ArrayList values) throws CsvException
	{
		String text;
		try
		{
			text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		}
		catch(IOException e)
		{
			throw new CsvException(CsvError.READ_FAILED, " " + e.getMessage());
		}

		ArrayList<String[]> rows = new ArrayList<>();
		ArrayList<Integer> lineNumbers = new ArrayList<>();
		// rows and lineNumbers are filled in step, so index i of one belongs with index i of the
		// other.
		parse(text, rows, lineNumbers);
		if(rows.isEmpty())
		{
			throw new CsvException(CsvError.MISSING_COLUMNS, " no header in " + file.getName());
		}

		String[] header = rows.get(0);
		// ColumnSpec does not override equals or hashCode, so lookups go by identity and handlers
		// must use the same spec instances passed in columns.
		HashMap<ColumnSpec, Integer> keyIndexes = new HashMap<>();
		for(ColumnSpec column : columns)
		{
			int index = indexOf(header, column.name);
			if(index < 0)
			{
				index = indexOf(header, column.fallbackName);
			}
			if(index >= 0)
			{
				keyIndexes.put(column, index);
			}
		}

		// Starting at 1 skips the header, so a file with only a header never calls the handler.
		for(int i = 1; i < rows.size(); i++)
		{
			handler.handleRow(lineNumbers.get(i), rows.get(i), keyIndexes, values);
		}
	}

	private static int indexOf(String[] header, String name)
	{
		if(name != null)
		{
			for(int i = 0; i < header.length; i++)
			{
				// Header cells are trimmed but the name is not: " Color " in the header matches
				// "Color".
				if(name.equals(header[i].trim()))
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Splits the text into rows of fields; blank lines are skipped. A quoted field may hold commas,
	 * line breaks and doubled quotes.
	 */
	private static void parse(String text, ArrayList<String[]> rows, ArrayList<Integer> lineNumbers)
	{
		ArrayList<String> fields = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		boolean blank = true;
		int line = 1;
		int rowLine = 1;

		// Runs one step past the end with a made-up '\n', so the last row is flushed even when the
		// file has no final line break.
		for(int i = 0; i <= text.length(); i++)
		{
			char c = i < text.length() ? text.charAt(i) : '\n';
			if(quoted)
			{
				// A doubled quote inside quotes becomes one quote and skips the second, so "a""b"
				// gives a"b.
				if(c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"')
				{
					field.append('"');
					i++;
				}
				else if(c == '"')
				{
					quoted = false;
				}
				else
				{
					// A line break inside quotes advances line but not rowLine, so a multi-line
					// row keeps the number of the line it starts on.
					if(c == '\n')
					{
						line++;
					}
					field.append(c);
				}
			}
			else if(c == '"')
			{
				// A quote outside quoted mode opens quoting even in the middle of a field, and any
				// text already in the field is kept.
				quoted = true;
				blank = false;
			}
			else if(c == ',')
			{
				fields.add(field.toString());
				field.setLength(0);
				blank = false;
			}
			else if(c == '\n')
			{
				// A line of only spaces, tabs or '\r' stays blank and is dropped, while a line
				// holding just "," counts as a row of two empty fields.
				if(!blank)
				{
					fields.add(field.toString());
					rows.add(fields.toArray(new String[0]));
					lineNumbers.add(rowLine);
				}
				fields.clear();
				field.setLength(0);
				blank = true;
				line++;
				rowLine = line;
			}
			else if(c != '\r')
			{
				field.append(c);
				// Spaces and tabs stay in the field but do not on their own make the line a row.
				if(c != ' ' && c != '\t')
				{
					blank = false;
				}
			}
		}
	}
}
