/*
 * Package-private data for one FAQ row: the question and answer text read by FaqsAdapter, plus an
 * icon int.
 */
package com.fenvavel.libs.help;

public class FaqsItem {
	String question;
	String answer;
	int icon;
}
