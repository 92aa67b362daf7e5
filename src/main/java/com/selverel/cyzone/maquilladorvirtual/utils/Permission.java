/*
 * Immutable wrapper for a permission name that rejects null or empty names with
 * IllegalArgumentException; this constructor always sets readOnly to false.
 */
package com.selverel.cyzone.maquilladorvirtual.utils;

import android.text.TextUtils;

public class Permission
{
	public final String name;
	public final boolean readOnly;

	public Permission(final String _name)
	{
		if(TextUtils.isEmpty(_name))
		{
			throw new IllegalArgumentException("Permission name must not be null or empty");
		}

		readOnly = false;
		name = _name;
	}
}
