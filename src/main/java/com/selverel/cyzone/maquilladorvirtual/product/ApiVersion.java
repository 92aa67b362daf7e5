package com.selverel.cyzone.maquilladorvirtual.product;

/**
 * The api version sent with the catalog requests.
 */
public class ApiVersion {
	/**
	 * Appended as the ver parameter to every catalog and looks request URL.
	 */
	public static final String apiVersion = "v3";
}
