/*
 * Builds tab-indented text line by line, tracking a nesting level that negative deltas cannot push
 * below zero.
 */
package com.telbetra.p.indent;

public class IndentToString {

	private StringBuilder sb = new StringBuilder();
	private int level = 0;

	public void print(String s) {
		for (int i = 0; i < level; i++) sb.append('\t');
		sb.append(s).append('\n');
	}

	/** +1: print then indent; -1: outdent then print */
	public void print(String s, int delta) {
		// An outdent is clamped at zero, so surplus closing lines print flush left.
		if (delta < 0) level = Math.max(0, level + delta);
		print(s);
		if (delta > 0) level += delta;
	}

	public String getString() { return sb.toString(); }
}
