package com.milevo.SKPLANET;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContryCodeHeadNumberTest {

	private final ContryCodeHeadNumber table = new ContryCodeHeadNumber();

	@Test
	public void looksUpByIsoCode() {
		assertEquals("82", table.getContryPhoneNumber("KR"));
		assertEquals("대한민국", table.getKoreanContryName("KR"));
		assertEquals("JAPAN", table.getEnglishContryName("JP"));
		assertEquals("", table.getContryPhoneNumber("XX"));
		assertEquals("", table.getKoreanContryName(null));
	}

	@Test
	public void listPositionsAreRowIndices() {
		int index = table.getCountryIndex("KR");
		assertEquals("KR", table.getCountryISO(index));
		assertEquals("대한민국 (+82)", table.getContryArray().get(index));
		assertEquals("KOREA, REPUBLIC OF (+82)", table.getEnglishContryArray().get(index));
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
		assertEquals("XX:-1012345678", table.insertCountryNumber("1012345678", "XX"));
	}
}
