/*
 * Renders each log record as one line: the HH:mm:ss time, the source class and method in a 40-wide
 * column, then the message.
 */
package com.telbetra.loggings;

import java.util.logging.LogRecord;

public class Formatter extends java.util.logging.Formatter {
	
	static final String F = "%1$tH:%1$tM:%1$tS [%2$-40s] %3$s\n";
	
	@Override
	public String format(LogRecord logRecord) {
		
		return String.format(
				F, 
				logRecord.getMillis(), 
				toLength(logRecord.getSourceClassName() + "." + logRecord.getSourceMethodName()), 
				logRecord.getMessage());
	}
	
	private static String toLength(String s0) {
		
		if (s0.length() <= 40) {
			
			return s0;
		}
		
		// Keeps the last 40 characters so the method name stays visible.
		return s0.substring(s0.length() - 40);
	}
}
