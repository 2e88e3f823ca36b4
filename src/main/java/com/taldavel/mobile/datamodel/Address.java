/*
 * Holds one postal address with an optional radius and location. getOLD loads it from the
 * tb_Address row for an owner, and toXml writes it out as an XML fragment. getOLD passes the
 * columns, in the fixed order of its SELECT, to the setters, and toXml reads them back through the
 * getters. Fields left null are skipped in the XML, so an address with nothing set serializes to
 * an empty string.
 */
package com.taldavel.mobile.datamodel;

import android.database.Cursor;
import android.location.Location;

import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.Misc;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Address extends ManagedObject {
	private String _guid;
	private String _address1;
	private String _address2;
	private String _city;
	private String _state;
	private String _zip;
	private String _country;
	/**
	 * Boxed Double so that null can mean "no radius", which toXml then leaves out.
	 */
	private Double _radius;
	private Location _location;
	
	public Address() {
		_guid = null;
		_address1 = null;
		_address2 = null;
		_city = null;
		_state = null;
		_zip = null;
		_country = null;
		_radius = null;
		_location = null;
	}

	/**
	 * Returns null when the cursor is null or the query finds no rows. If several rows match, only
	 * the row the cursor starts on is read. Column indexes 0 to 8 must stay in step with the
	 * SELECT list.
	 */
	public static Address getOLD(DataContext db, String ownerGuid) {
		Cursor cursor = db.select("SELECT Guid,Address1,Address2,City,State,Zip,Country,Radius,Location FROM tb_Address WHERE OwnerGuid = ?", new String[] { ownerGuid });
		
		Address address = null;
		
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				address = new Address();
				
				address.setGuid(FormatSql.stringFromSql(cursor, 0));
				address.setAddress1(FormatSql.stringFromSql(cursor, 1));
				address.setAddress2(FormatSql.stringFromSql(cursor, 2));
				address.setCity(FormatSql.stringFromSql(cursor, 3));
				address.setState(FormatSql.stringFromSql(cursor, 4));
				address.setZip(FormatSql.stringFromSql(cursor, 5));
				address.setCountry(FormatSql.stringFromSql(cursor, 6));
				address.setRadius(FormatSql.doubleFromSql(cursor, 7));
				// The Location column stores XML text, which LocationHelper.fromXml turns back
				// into a Location.
				address.setLocation(LocationHelper.fromXml(FormatSql.stringFromSql(cursor, 8)));
			}
			
			// The cursor is closed whether or not a row was read.
			cursor.close();
		}
		
		return address;
	}
	
	public String toXml() {
		StringBuilder sb = new StringBuilder();
		
		if (getAddress1() != null)
			sb.append("<address1>" + Misc.encodeForXml(getAddress1()) + "</address1>");

		if (getAddress2() != null)
			sb.append("<address2>" + Misc.encodeForXml(getAddress2()) + "</address2>");

		if (getCity() != null)
			sb.append("<city>" + Misc.encodeForXml(getCity()) + "</city>");

		if (getState() != null)
			sb.append("<state>" + Misc.encodeForXml(getState()) + "</state>");

		if (getZip() != null)
			sb.append("<zip>" + Misc.encodeForXml(getZip()) + "</zip>");

		if (getCountry() != null)
			sb.append("<country>" + Misc.encodeForXml(getCountry()) + "</country>");

		if (getRadius() != null) {
			// Locale.US symbols keep the decimal separator a period whatever the device locale.
			// "#.##" keeps at most two decimals and drops trailing zeros, e.g. 3.0 gives "3", 2.5
			// gives "2.5" and 1.236 gives "1.24".
			DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
			sb.append("<radius>" + df.format(getRadius()) + "</radius>");
		}

		// The location element is produced by LocationHelper from the _location field directly.
		if (getLocation() != null)
			sb.append(LocationHelper.toXml(_location, true));

		// The wrapper is emitted only if at least one child element was written; a guid on its own
		// never produces output.
		if (sb.length() > 0)
			return "<address guid=\"" + getGuid() + "\">" + sb.toString() + "</address>";
		else
			return "";
	}

	public String getAddress1() {
		return _address1;
	}

	public String getAddress2() {
		return _address2;
	}

	public String getCity() {
		return _city;
	}

	public String getCountry() {
		return _country;
	}

	public String getGuid() {
		return _guid;
	}

	public Location getLocation() {
		return _location;
	}

	public Double getRadius() {
		return _radius;
	}

	public String getState() {
		return _state;
	}

	public String getZip() {
		return _zip;
	}

	public void setAddress1(String address1) {
		this._address1 = address1;
	}

	public void setAddress2(String address2) {
		this._address2 = address2;
	}

	public void setCity(String city) {
		this._city = city;
	}

	public void setCountry(String country) {
		this._country = country;
	}

	public void setGuid(String guid) {
		this._guid = guid;
	}

	public void setLocation(Location location) {
		this._location = location;
	}

	public void setRadius(Double radius) {
		this._radius = radius;
	}

	public void setState(String state) {
		this._state = state;
	}

	public void setZip(String zip) {
		this._zip = zip;
	}
}
