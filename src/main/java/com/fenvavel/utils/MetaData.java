/*
 * Public fields for response status, tag, total count, error code, error text, message and SQL
 * string.
 */
package com.fenvavel.utils;

public class MetaData {
	public int status;
	public String tag;
	public int total;
	public int errCode;
	public String errDesc;
	public String message;
	public String sql;
}
