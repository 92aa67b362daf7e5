/*
 * Pairs a CSV header name with an optional second name that CsvReader tries when the first is
 * absent; a null fallback means there is no second try.
 */
package com.selverel.cyzone.maquilladorvirtual.utils.csv;

/**
 * Names a CSV column by its header; the fallback header is used when the file lacks the first.
 */
public class ColumnSpec
{
	public final String name;
	public final String fallbackName;

	public ColumnSpec(String name)
	{
		this(name, null);
	}

	public ColumnSpec(String name, String fallbackName)
	{
		this.name = name;
		this.fallbackName = fallbackName;
	}
}
