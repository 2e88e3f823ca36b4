/*
 * Builds an android.location.Location from XML while a SAX parser walks through it. startDocument
 * resets the parsed fields, startElement records the current element name, characters converts
 * that element's text into the matching field, and endDocument creates the Location from whichever
 * fields were found. Because of the reset, one instance can parse several documents in turn, and
 * getLocation returns null until a document has been fully parsed.
 */
package com.taldavel.mobile.util;

import android.location.Location;
import android.os.Bundle;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class LocationXmlHandler extends DefaultHandler {
	/**
	 * Stays null until endDocument runs, so it is non-null only after a complete parse.
	 */
	private Location location = null;
	private String elementName;
	
	private String _source;
	private Double _latitude;
	private Double _longitude;
	private Float _horizontalAccuracy;
	private Double _altitude;
	private Float _speed;
	private Float _bearing;
	private Integer _satelliteCount;
	private Long _timeStamp;
	
	public LocationXmlHandler() {
		super();
	}
	
	@Override
	public void characters(char ch[], int start, int length) {
        // Text is trimmed before conversion, so surrounding whitespace inside an element does not
        // break number parsing.
        String value = new String(ch, start, length).trim();
        value = Misc.nullIfEmpty(value);
        // A failed conversion, such as non-numeric text in latitude, is logged, and the field
        // keeps its previous value.
        try {
			if (elementName.equals("latitude")) _latitude = Double.parseDouble(value);
			if (elementName.equals("longitude")) _longitude = Double.parseDouble(value);
			if (elementName.equals("horizontalAccuracy")) _horizontalAccuracy = Float.parseFloat(value);
			if (elementName.equals("altitude")) _altitude = Double.parseDouble(value);
			if (elementName.equals("speed")) _speed = Float.parseFloat(value);
			if (elementName.equals("bearing")) _bearing = Float.parseFloat(value);
			if (elementName.equals("satelliteCount")) _satelliteCount = Integer.parseInt(value);
			if (elementName.equals("timeStamp")) _timeStamp = Misc.parseUtcDateTimeString(value).getTime();
			if (elementName.equals("source")) _source = value;
		} catch (Exception e) {
			LogFile.e(e);
		}
    }
	
	@Override
    public void endDocument() {
		// The source text becomes the provider name. When no source element was read, the name is
		// "Unknown", as set in startDocument.
		location = new Location(_source);
		if (_latitude != null) location.setLatitude(_latitude);
		if (_longitude != null) location.setLongitude(_longitude);
		if (_horizontalAccuracy != null) location.setAccuracy(_horizontalAccuracy);
		if (_altitude != null) location.setAltitude(_altitude);
		if (_speed != null) location.setSpeed(_speed);
		if (_bearing != null) location.setBearing(_bearing);
		if (_timeStamp != null) location.setTime(_timeStamp);
		// There is no setter on Location for the satellite count, so it is stored in the extras
		// Bundle under "satelliteCount".
		if (_satelliteCount != null) {
			Bundle extras = new Bundle();
			extras.putInt("satelliteCount", _satelliteCount);
			location.setExtras(extras);
		}
		
	}
	
	@Override
    public void endElement(String uri, String localName, String qName) {
    }

	public Location getLocation() {
		return this.location;
	}
	
	@Override
    public void startDocument() {
        _source = "Unknown";
        _latitude = null;
        _longitude = null;
        _horizontalAccuracy = null;
        _altitude = null;
        _speed = null;
        _bearing = null;
        _satelliteCount = null;
        _timeStamp = null;
    }
	
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        elementName = localName;
    }
}
