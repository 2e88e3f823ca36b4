/*
 * Converts between SQLite Cursor columns and Java values, mapping SQL NULL to null (or to -1 for
 * int and long). It also builds quoted SQL literals for concatenated queries.
 */
package com.taldavel.mobile.datamodel;

import android.database.Cursor;

import java.util.Date;
import java.util.Locale;

public class FormatSql {

	static public byte[] bytesFromSql(Cursor cur, int nIx) {
		if (cur.isNull(nIx))
			return null;
		return cur.getBlob(nIx);
	}
	
	static public Date dateTimeFromSql(Cursor cur, int nIx) {
		if (cur.isNull(nIx))
			return null;
		Long ret = cur.getLong(nIx);
		return new Date(ret);
	}

	static public Double doubleFromSql(Cursor cur, int nIx) {
		if (cur.isNull(nIx))
			return null;
		return cur.getDouble(nIx);
	}
	
	static public Long getDateTimeLong(Date date) {
		if (date != null)
			return new Long(date.getTime());
		return null;
	}

	/**
	 * A stored -1 cannot be told apart from NULL here.
	 */
	static public int intFromSql(Cursor cur, int nIx) {
		if (cur.isNull(nIx))
			return -1; // marks an unassigned value
		return cur.getInt(nIx);
	}

	static public long longFromSql(Cursor cur, int nIx) {
		if (cur.isNull(nIx))
			return -1;
		return cur.getLong(nIx);
	}
	
	static public String stringFromSql(Cursor cur, int nIx) {
		if (cur.isNull(nIx))
			return null;
		return cur.getString(nIx);
	}

	/**
	 * Dates are stored as epoch milliseconds, matching dateTimeFromSql and getDateTimeLong; null
	 * becomes the bare NULL keyword.
	 */
	static public String dateTimeToSql(Date val) {
		if (val == null) {
			return "NULL";
		}
		return String.valueOf(val.getTime());
	}

	/**
	 * Doubles embedded single quotes and wraps the value, so it's becomes 'it''s'.
	 */
	static public String stringToSql(String val) {
		String ret;
		if (val == null) {
			ret = "NULL";
		} else {
			ret = val.replace("'", "''");
			ret = String.format(Locale.US, "'%s'", ret);
		}
		return ret;
	}

	/**
	 * Uses the same quoting, wrapped for a contains match: ab becomes '%ab%'.
	 */
	static public String stringToSqlLike(String val) {
		String ret;
		if (val == null) {
			ret = "NULL";
		} else {
			ret = val.replace("'", "''");
			StringBuffer sb = new StringBuffer();
			sb.append("'%");
			sb.append(ret);
			sb.append("%'");
			ret = sb.toString();
		}
		return ret;
	}
}
