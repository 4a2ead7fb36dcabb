package com.nhncorp.mobilesec.litmus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Litmus 설정의 레코드 구조체
 */
public final class Record {
	/**
	 * 프로퍼티들의 목록
	 */
	public Map<String, String> properties = new HashMap<>();

	/**
	 * 태그들의 목록
	 */
	public List<String> tags = new ArrayList<>();

	/**
	 * 우선순위
	 */
	public int priority;

	/**
	 * Package-private, so records are created only within this package, by ConfigLoader.
	 */
	Record() {
	}
}
