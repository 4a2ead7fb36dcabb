/*
 * Checks the country table's lookups by ISO code: dialing code, Korean and English names, row
 * index, and the display lists whose positions match row indices. Unknown or null codes give an
 * empty string or index 0. A dialing code shared by several countries resolves to one expected
 * country, such as CA for 1.
 */
package com.milevo.SKPLANET;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContryCodeHeadNumberTest {

	/**
	 * JUnit builds a new test object for each test method, so each test gets its own table.
	 */
	private final ContryCodeHeadNumber table = new ContryCodeHeadNumber();

	@Test
	public void looksUpByIsoCode() {
		assertEquals("82", table.getContryPhoneNumber("KR"));
		assertEquals("대한민국", table.getKoreanContryName("KR"));
		assertEquals("JAPAN", table.getEnglishContryName("JP"));
		// An unknown code, and a null one on the next line, both give an empty string rather than
		// null or an exception.
		assertEquals("", table.getContryPhoneNumber("XX"));
		assertEquals("", table.getKoreanContryName(null));
	}

	@Test
	public void eachCountryHasItsOwnDialingCode() {
		// Pairs of ISO code and expected dialing code, some of them shared, such as CX and CC both
		// giving 61.
		String[][] expected = {{"AX", "358"}, {"AS", "1684"}, {"BZ", "501"}, {"BJ", "229"}, {"BM", "1441"},
				{"BT", "975"}, {"DM", "1767"}, {"GM", "220"}, {"GY", "592"}, {"VA", "379"}, {"KZ", "7"},
				{"KP", "850"}, {"KG", "996"}, {"MQ", "596"}, {"RO", "40"}, {"BL", "590"}, {"SI", "386"},
				{"WF", "681"}, {"EH", "212"}, {"CX", "61"}, {"CC", "61"}, {"PF", "689"}, {"KE", "254"}};
		for (String[] row : expected) {
			// The ISO code is the failure message, so a mismatch names the row that broke.
			assertEquals(row[0], row[1], table.getContryPhoneNumber(row[0]));
		}
		assertEquals("감비아", table.getKoreanContryName("GM"));
		assertEquals("WALLIS AND FUTUNA", table.getEnglishContryName("WF"));
		assertEquals("WESTERN SAHARA", table.getEnglishContryName("EH"));
		// 255 reaches TZ through the index lookup, so code-to-row and row-to-ISO lookups agree.
		assertEquals("TZ", table.getCountryISO(table.getCountryIndexByCode("255")));
	}

	@Test
	public void listPositionsAreRowIndices() {
		int index = table.getCountryIndex("KR");
		assertEquals("KR", table.getCountryISO(index));
		// List entries are the name, a space, then the code in parentheses after a plus, at the
		// same index as the row.
		assertEquals("대한민국 (+82)", table.getContryArray().get(index));
		assertEquals("KOREA, REPUBLIC OF (+82)", table.getEnglishContryArray().get(index));
		// Index 0 is also the not-found result, so a miss can't be told apart from the first row.
		assertEquals(0, table.getCountryIndex("XX"));
	}

	@Test
	public void aSharedDialingCodeGivesTheFirstRow() {
		assertEquals("KR", table.getCountryISO(table.getCountryIndexByCode("82")));
		assertEquals("CA", table.getCountryISO(table.getCountryIndexByCode("1")));
		assertEquals(0, table.getCountryIndexByCode("99999"));
	}

	@Test
	public void insertsTheDialingCode() {
		assertEquals("KR:82-1012345678", table.insertCountryNumber("1012345678", "KR"));
		// The format is ISO, colon, dialing code, hyphen, number; an unknown ISO leaves the code
		// empty but keeps both separators.
		assertEquals("XX:-1012345678", table.insertCountryNumber("1012345678", "XX"));
	}
}
