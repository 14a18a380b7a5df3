package com.jalradex.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;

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
		// KK is the 0-11 hour of am/pm, so 12:30 PM prints as "00 PM". MMM follows the default
		// locale.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MMM-yyyy_KK a");
		String formatDateTime = now.format(formatter);
		return formatDateTime;
	}

	public static String getDateTime() {
		LocalDateTime now = LocalDateTime.now();
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MMM-yyyy_KK:mm a");
		String formatDateTime = now.format(formatter);
		return formatDateTime;
	}

	/**
	 * 
	 * Returns the days part of the period from the given date to today
	 * 
	 * @return String
	 * 
	 */

	public static String getDateDifferenceFromNow(String archiveDate) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM-dd-yyyy");

		LocalDate now = LocalDate.now();

		// Throws DateTimeParseException unless archiveDate matches MM-dd-yyyy.
		LocalDate parsedarchiveDate = LocalDate.parse(archiveDate, formatter);

		Period period = Period.between(parsedarchiveDate, now);
		// Only the days component of the period is returned. From 01-10-2024 to 03-15-2024 the
		// period is 2 months 5 days, which gives "5". A future archiveDate gives a negative value.
		String diff = Integer.toString(period.getDays());
		return diff;
	}

	/**
	 * 
	 * Returns the days part of the period from today to the given date
	 * 
	 * @return String
	 * 
	 */

	public static String getDateDifferenceToNow(String archiveDate) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM-dd-yyyy");

		LocalDate now = LocalDate.now();

		LocalDate parsedarchiveDate = LocalDate.parse(archiveDate, formatter);

		Period period = Period.between(now, parsedarchiveDate);
		// This mirrors the method above, so a past archiveDate gives a negative days part.
		String diff = Integer.toString(period.getDays());
		return diff;
	}

}
