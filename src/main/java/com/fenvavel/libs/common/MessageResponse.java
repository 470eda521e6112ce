/*
 * Holds a response as rows of string cells in data, with its status details in meta.
 */
package com.fenvavel.libs.common;

public class MessageResponse {
	public String[][] data;
	public MetaData meta;
}
