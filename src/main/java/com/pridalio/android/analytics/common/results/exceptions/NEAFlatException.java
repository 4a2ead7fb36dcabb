package com.pridalio.android.analytics.common.results.exceptions;

public class NEAFlatException extends Exception {

	private static final long serialVersionUID = 1L;
	NEExceptionType mType;

	/** 
	     * Exception 종류
	     */
	public enum NEExceptionType {
		/** 
	         * 파라메터 예외
	         */
		PARAMETER_EXCEPTION(1),
		/** 
	         * 인코딩 예외
	         */
		UNSUPPORTEDENCODING_EXCEPTION(2),
		/** 
	         * 클라이언트 프로토콜 예외
	         */
		CLIENT_PROTOCOL_EXCEPTION(3),
		/** 
	         * URL 연결 오류 예외
	         */
		URL_EXCEPTION(4),
		/** 
	         * 소켓 타임아웃 예외
	         */
		SOCKET_TIME_OUT_EXCEPTION(5);

		/**
		 * Numeric code of the type: 1 to 5 in declaration order.
		 */
		int mType;

		NEExceptionType(int type) {
			mType = type;
		}

		/** 
		     * Exception Type 리턴 <br>
		     * 
		     * @return Exception Type
		     */
		public int getType() {
			return mType;
		}
	}

	/**
	 * 생성자<br>
	 * 
	 * @param type
	 *            에러 타입
	 */
	public NEAFlatException(NEExceptionType type) {
		// The type is stored as given and may be null.
		mType = type;
	}

	/** 
	     *  Exception Type 리턴 <br>
	     * 
	     * @return Exception Type
	     */
	public NEExceptionType getExceptionType() {
		return mType;
	}
}
