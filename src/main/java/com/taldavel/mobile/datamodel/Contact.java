/*
 * Holds a single contact string. The TYPE_ constants name kinds of contact, but no field here
 * records which kind an instance is.
 */
package com.taldavel.mobile.datamodel;

public class Contact extends ManagedObject {
	public static String TYPE_EMAIL = "email";
	public static String TYPE_FAX = "fax";
	public static String TYPE_IM = "im";
	public static String TYPE_MOBILE = "mobile";
	public static String TYPE_PHONE = "phone";
	public static String TYPE_WORK = "work";

	private String _info;

	public Contact() {
		_info = null;
	}
	
	public Contact(String info) {
		_info = info;
	}

	public String getInfo() {
		return _info;
	}

	public void setInfo(String info) {
		this._info = info;
	}
}
