package com.selverel.cyzone.maquilladorvirtual.utils;

import android.text.TextUtils;

import com.selverel.cyzone.maquilladorvirtual.config.CategoryItem;
import com.selverel.cyzone.maquilladorvirtual.config.ProductType;

public class ProductLookup
{
	// match a CategoryItem which lacks an enum type to a matching ProductType
	// few enums need to be searched, so a linear search will do
	public static ProductType findByName(CategoryItem item)
	{
		ProductType def = ProductType.NONE;
		if(item != null && !TextUtils.isEmpty(item.key))
		{
			ProductType[] pairs = ProductType.values();
			for(ProductType enumPair : pairs)
			{
				if(enumPair != ProductType.NONE && enumPair.key.equals(item.key))
				{
					return enumPair;
				}
			}
		}

		return def;
	}
}
