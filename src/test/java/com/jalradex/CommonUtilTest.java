/*
 * Tests CommonUtil's date helpers against the live clock: the signed whole-day count between today
 * and a date written MM-dd-yyyy, and the hour shown in the current date-time strings.
 */
package com.jalradex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import com.jalradex.util.CommonUtil;

class CommonUtilTest {

	/**
	 * Gives today shifted by the given number of days, in the MM-dd-yyyy form that the helpers
	 * parse; for example, -65 gives the date 65 days ago.
	 */
	static String mdy(int fromToday) {
		return LocalDate.now().plusDays(fromToday).format(DateTimeFormatter.ofPattern("MM-dd-yyyy"));
	}

	@Test
	void dayCountsAreWholeDaysWithTheirSign() {
		// FromNow counts from the date up to today and ToNow counts from today up to the date, so
		// a past date is positive in the first (65) and negative in the second (-400).
		assertEquals("65", CommonUtil.getDateDifferenceFromNow(mdy(-65)));
		assertEquals("-40", CommonUtil.getDateDifferenceFromNow(mdy(40)));
		assertEquals("40", CommonUtil.getDateDifferenceToNow(mdy(40)));
		assertEquals("-400", CommonUtil.getDateDifferenceToNow(mdy(-400)));
		assertEquals("0", CommonUtil.getDateDifferenceToNow(mdy(0)));
	}

	@Test
	void hourIsOfTheTwelveHourClockAtNoon() {
		TimeZone original = TimeZone.getDefault();
		int utcHour = java.time.LocalTime.now(ZoneOffset.UTC).getHour();
		// a zone where it is now between 12:00 and 12:59
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - utcHour)));
		try {
			// Noon shows as 12 PM rather than 00 or 0, which proves that both formats use the
			// twelve-hour clock with an AM/PM marker.
			assertTrue(CommonUtil.getCurrentDateTime().endsWith("_12 PM"), CommonUtil.getCurrentDateTime());
			assertTrue(CommonUtil.getDateTime().matches(".*_12:\\d\\d PM"), CommonUtil.getDateTime());
		} finally {
			// The default zone is JVM-wide, so it is restored even when an assertion fails;
			// otherwise later tests would run in the shifted zone.
			TimeZone.setDefault(original);
		}
	}
}
