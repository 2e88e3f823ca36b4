/*
 * Fetches the current time from a remote web service and turns its XML reply into a Date. get
 * checks connectivity, downloads the whole response body over HTTPS and hands the text to
 * parseWebServiceUtcTime. That method runs a SAX parse with the nested handler, which keeps the
 * text of the dateTime element, and then converts that text as a UTC date-time string. Every
 * failure path returns null, and get reports the outcome to analytics before returning.
 */
package com.taldavel.mobile.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class InternetTime {

	/**
	 * Returns null without any network request when there is no connection, recording a no-network
	 * event instead of a success or failure. Otherwise the connect timeout is 10 seconds and the
	 * read timeout is 5 seconds. Any exception from connecting, reading or parsing is logged and
	 * leaves the result null, which is then reported as a failure.
	 */
	public static Date get(Context context) {
		Date result = null;
		if (!Misc.haveInternet(context)) {
			AnalyticsHelper.custom(context, AnalyticsHelper.ANALYTICS_FEATURE_APP, AnalyticsHelper.ANALYTICS_PROPERTY_NETWORK_TIME, AnalyticsHelper.ANALYTICS_VALUE_NO_NETWORK);
			return result;
		}
		try {
			String url = "https://services.timeserver.example/share/connect.asmx/ServerDateTime";
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10 * 1000);
			connection.setReadTimeout(5 * 1000);
			try {
				connection.connect();
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				StringBuilder text = new StringBuilder();
				try {
					String line;
					while ((line = reader.readLine()) != null) text.append(line);
				} finally {
					reader.close();
				}
				result = parseWebServiceUtcTime(text.toString());
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			LogFile.e(e);
		}
		if (result != null) AnalyticsHelper.success(context, AnalyticsHelper.ANALYTICS_FEATURE_APP, AnalyticsHelper.ANALYTICS_PROPERTY_NETWORK_TIME);
		else AnalyticsHelper.failure(context, AnalyticsHelper.ANALYTICS_FEATURE_APP, AnalyticsHelper.ANALYTICS_PROPERTY_NETWORK_TIME);
		return result;
	}
	
	/**
	 * Null or empty input, a parse error, or a reply with no non-empty dateTime text all give
	 * null.
	 */
	public static Date parseWebServiceUtcTime(String xml) {
		if (xml == null || xml.length() == 0) return null;
		try {
			InternetTimeXmlHandler handler = new InternetTimeXmlHandler();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			xmlReader.setContentHandler(handler);
			ByteArrayInputStream stream = null;
			stream = new ByteArrayInputStream(xml.getBytes("UTF8"));
			xmlReader.parse(new InputSource(stream));
			stream.close();
			if (handler.getDateTime() != null && handler.getDateTime().length() > 0) return Misc.parseUtcDateTimeString(handler.getDateTime());
		} catch (Exception e) {
			LogFile.e(e);
		}
		return null;
	}
	
	/**
	 * Keeps the most recent element name seen, so characters can tell whether the text it receives
	 * belongs to the dateTime element.
	 */
	private static class InternetTimeXmlHandler extends DefaultHandler {
		private String _dateTime;
		private String _elementName;
		
		public InternetTimeXmlHandler() {
			super();
		}
		
		@Override
		public void characters(char ch[], int start, int length) {
			// The element name is compared ignoring case, so a tag written as DATETIME is also
			// accepted.
			if (_elementName.equalsIgnoreCase("dateTime")) _dateTime = Misc.nullIfEmpty(new String(ch, start, length).trim());
		}
		
		public String getDateTime() {
			return _dateTime;
		}
		
		@Override
	    public void startElement(String uri, String localName, String qName, Attributes atts) {
			_elementName = localName;
		}
	}
}
