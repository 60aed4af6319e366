/*
 * Checks that Member and Measure come back unchanged after toJSON, JSON text and parseJSON, and
 * that DateUtil reads back what it writes and rejects malformed text.
 */
package com.zenletro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.zenletro.app.util.DateUtil;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;

/** Member and Measure keep their fields and dates through toJSON and parseJSON. */
public class JSONRoundTripTest {
	@Test
	public void memberKeepsItsFieldsAndDates() throws Exception {
		Member member = new Member();
		member.setId(7);
		member.setAccount("alice");
		member.setName("Alice");
		member.setEmail("alice@mail.example");
		member.setAvatar("/avatar/7.png");
		member.setTel("13200000000");
		member.setGender(Member.GENDER_FEMALE);
		member.setDiabetes(true);
		member.setBirthday(DateUtil.parseDate("1980-02-03"));
		member.setUpdateTime(DateUtil.parseDate("2026-01-02 03:04:05"));
		// Parsing from the printed text mirrors how a reply arrives.
		Member parsed = Member.parseJSON(new JSONObject(member.toJSON().toString()));
		assertEquals(member.toJSON().toString(), parsed.toJSON().toString());
		// Dates are also compared as Date values, not just as the text they print to.
		assertEquals(member.getBirthday(), parsed.getBirthday());
		assertEquals(member.getUpdateTime(), parsed.getUpdateTime());
	}

	@Test
	public void measureKeepsItsFieldsAndDates() throws Exception {
		Measure measure = new Measure();
		measure.setId(3);
		measure.setUid(7);
		measure.setBpHigh((short) 123);
		measure.setSpo2((short) 98);
		measure.setWaveFile("wave-3.data");
		measure.setMeasureTime(DateUtil.parseDate("2026-01-02 03:04:05"));
		Measure parsed = Measure.parseJSON(new JSONObject(measure.toJSON().toString()));
		assertEquals(measure.toJSON().toString(), parsed.toJSON().toString());
		// A save time that was never set must come back null.
		assertNull(parsed.getSaveTime());
	}

	@Test
	public void dateUtilReadsWhatItWrites() throws Exception {
		// Whole seconds only, since the format holds nothing smaller: 12345 ms becomes 12000.
		Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
		assertEquals(now, DateUtil.parseDate(DateUtil.formatDate(now, DateUtil.SDF_yyyy_MM_dd_HH_mm_ss)));
		String day = DateUtil.formatDate(now, DateUtil.SDF_yyyy_MM_dd);
		assertEquals(day, DateUtil.formatDate(DateUtil.parseDate(day), DateUtil.SDF_yyyy_MM_dd));
		// Null and empty input give null rather than throwing.
		assertNull(DateUtil.formatDate(null, DateUtil.SDF_yyyy_MM_dd));
		assertNull(DateUtil.parseDate(""));
		// Each must throw ParseException: free text, characters after a date, and a time without
		// seconds.
		for (String bad : new String[]{"yesterday", "2026-01-02x", "2026-01-02 03:04"}) {
			try {
				DateUtil.parseDate(bad);
				fail(bad);
			} catch (ParseException expected) {
			}
		}
	}
}
