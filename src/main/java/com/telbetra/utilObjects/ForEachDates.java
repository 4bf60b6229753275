/*
 * Walks every calendar day between two date strings, both ends included. Each day goes to doDate,
 * which formats it back to a string and passes that to doDateAsString. Overriding either method
 * changes the work done per day. One SimpleDateFormat, yyyy-MM-dd by default, both parses the
 * bounds and formats each day.
 */
package com.telbetra.utilObjects;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ForEachDates {

	protected static Log log = LogFactory.getLog(ForEachDates.class);
	
	protected SimpleDateFormat sdf_parse;
	protected SimpleDateFormat sdf_format;	
	
	public ForEachDates() {
		
		this(null);
	}
	
	public ForEachDates(SimpleDateFormat sdf) {
		
		if (sdf == null) {
			
			sdf = new SimpleDateFormat("yyyy-MM-dd");
		}
		
		this.sdf_parse = sdf;
		this.sdf_format = sdf;
	}
	
	public void doForEach(String sDateFrom, String sDateTo) throws ParseException {
		
		Date dateFrom = sdf_parse.parse(sDateFrom);
		Date dateTo = sdf_parse.parse(sDateTo);
		
		Calendar calRunning = new GregorianCalendar();
		Calendar calTo = new GregorianCalendar();		
		
		calRunning.setTime(dateFrom);
		calTo.setTime(dateTo);

		// A start after the end is rejected with an AssertionError before any day is processed.
		if (calRunning.after(calTo)) {
			
			throw new AssertionError("Invalid Date.");
		}
		
		// doStart
		//
		{
			doDate(calRunning.getTime());
				
			if (calRunning.equals(calTo)) {
				
				return;
			}
		}		
		
		// Steps one day at a time until calTo is reached; e.g. 2020-01-30 to 2020-02-01 visits the
		// 30th, the 31st, then the 1st. A false result from doDate ends the walk early, but the
		// first day's result is not checked.
		while (calTo.after(calRunning)) {

			calRunning.add(Calendar.DATE, 1);
			
			// doDate
			//
			boolean ok = doDate(calRunning.getTime()); 
			
			if (!ok) {
				
				break;
			}
		}
	}

	public boolean doDate(Date date) {
		
		String asString = sdf_format.format(date);
		
		return doDateAsString(asString);
	}
	
	public boolean doDateAsString(String date) {
		
		if (log.isDebugEnabled()) {
			
			log.debug("doDateAsString: " + date);
		}		

		return true;
	}
}
