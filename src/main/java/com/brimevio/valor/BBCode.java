/*
 * Holds a code, an id and a type string, set once in the constructor and read through protected
 * getters.
 */
package com.brimevio.valor;

public class BBCode {

	private String mCode;
	private String mId;
	private String mType;
	
	public BBCode(String code, String id, String type) {
		mCode = code;
		mId = id;
		mType = type;
	}
	
	protected String getCode() {
		return mCode;
	}
	
	protected String getId() {
		return mId;
	}
	
	protected String getType() {
		return mType;
	}
}
