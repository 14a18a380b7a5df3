package com.jalradex.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public class CommonUtil {

	/**
	 * 
	 * Returns current DateTime in specified format
	 * 
	 * @return formatDateTime
	 * 
	 */

	public static String getCurrentDateTime() {
		LocalDateTime now = LocalDateTime.now();
		// hh is the 1-12 hour of am/pm, so 12:30 PM prints as "12 PM". MMM follows the default
		// locale.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MMM-yyyy_hh a");
		String formatDateTime = now.format(formatter);
		return formatDateTime;
	}

	public static String getDateTime() {
		LocalDateTime now = LocalDateTime.now();
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MMM-yyyy_hh:mm a");
		String formatDateTime = now.format(formatter);
		return formatDateTime;
	}

	/**
	 * 
	 * Returns the number of days from the given date to today
	 * 
	 * @return String
	 * 
	 */

	public static String getDateDifferenceFromNow(String archiveDate) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM-dd-yyyy");

		LocalDate now = LocalDate.now();

		// Throws DateTimeParseException unless archiveDate matches MM-dd-yyyy.
		LocalDate parsedarchiveDate = LocalDate.parse(archiveDate, formatter);

		// The whole number of days: from 01-10-2024 to 03-15-2024 it gives "65". A future
		// archiveDate gives a negative value.
		String diff = Long.toString(ChronoUnit.DAYS.between(parsedarchiveDate, now));
		return diff;
	}

	/**
	 * 
	 * Returns the number of days from today to the given date
	 * 
	 * @return String
	 * 
	 */

	public static String getDateDifferenceToNow(String archiveDate) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM-dd-yyyy");

		LocalDate now = LocalDate.now();

		LocalDate parsedarchiveDate = LocalDate.parse(archiveDate, formatter);

		// This mirrors the method above, so a past archiveDate gives a negative number of days.
		String diff = Long.toString(ChronoUnit.DAYS.between(now, parsedarchiveDate));
		return diff;
	}

}
