/*
 * Response holder with a metadata object and a two-dimensional string table of data.
 */
package com.fenvavel.utils;

public class MessageResponse {
	public MetaData meta;
	public String[][] data;
}
