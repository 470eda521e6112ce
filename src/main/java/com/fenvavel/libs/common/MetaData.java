/*
 * Plain public-field holder for a response's message, sql, total, status, error details and iv.
 */
package com.fenvavel.libs.common;

public class MetaData {
	public String message;
	public String sql;
	public int total;
	public int status;
	public int errCode;
	public String errDesc;

	public String iv;
}
