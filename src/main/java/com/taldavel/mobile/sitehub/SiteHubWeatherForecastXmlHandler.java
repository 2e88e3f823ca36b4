/*
 * Parses a forecast XML file with SAX into a SiteHubWeatherForecast. The static parse creates a
 * fresh handler, streams the file through an XMLReader, and then calls getForecast, which builds
 * the result from what startElement collected. A City element sets the location fields, and a
 * later City overwrites an earlier one. Each Day element appends one entry in document order,
 * wherever it is nested. The handler keeps state across callbacks, so each parse needs its own
 * instance.
 */
package com.taldavel.mobile.sitehub;

import android.content.Context;

import com.taldavel.mobile.util.LogFile;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SiteHubWeatherForecastXmlHandler extends DefaultHandler {
    /**
     * Days in document order; only the first five are used, and any beyond them are ignored.
     */
    private ArrayList<SiteHubWeatherForecastDay> _days = new ArrayList<>();
    private String _city;
    private String _state;
    private String _id;

    // Given a path to a file containing XML data, parse and return a forecast object (null on failure).
    public static SiteHubWeatherForecast parse(Context context, String path) {
        SiteHubWeatherForecast weather = null;
        BufferedInputStream stream = null;
        try {
            SiteHubWeatherForecastXmlHandler xmlHandler = new SiteHubWeatherForecastXmlHandler();
            stream = new BufferedInputStream(new FileInputStream(path));
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            xmlReader.setContentHandler(xmlHandler);
            // never resolve external entities
            xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            xmlReader.parse(new InputSource(stream));
            stream.close();
            weather = xmlHandler.getForecast();
        } catch (Exception ex) {
            // Any failure, such as a missing file or malformed XML, is logged and leaves weather
            // null, so callers must tell null apart from an unavailable forecast.
            LogFile.e(ex);
        } finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (IOException ex) {
            }
        }
        return weather;
    }

    public SiteHubWeatherForecast getForecast() {
        SiteHubWeatherForecast weatherObject = new SiteHubWeatherForecast();
        // Fewer than five Day elements gives an unavailable forecast with nothing else set; for
        // example, four days give isAvailable false, and the city is not copied either.
        if (_days.size() < 5) {
            weatherObject.setIsAvailable(false);
        }
        else {
            weatherObject.setIsAvailable(true);
            weatherObject.setCity(_city);
            weatherObject.setState(_state);
            weatherObject.setLocationId(_id);
            // Index 0 becomes today, and indexes 1 to 4 become day0 to day3.
            weatherObject.setToday(_days.get(0));
            weatherObject.setDay0(_days.get(1));
            weatherObject.setDay1(_days.get(2));
            weatherObject.setDay2(_days.get(3));
            weatherObject.setDay3(_days.get(4));
        }
        return weatherObject;
    }

	@Override
	public void startDocument() {
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
        if (localName.equals("City")) {
            // getValue returns null for a missing attribute, so absent attributes become null
            // fields.
            _city = attributes.getValue("Name");
            _state = attributes.getValue("StateAbbr");
            _id = attributes.getValue("Id");
        }
        if (localName.equals("Day")) {
            String day = attributes.getValue("DayOfWk");
            String code = attributes.getValue("IconCode");
            // The high temperature is taken from the Fahrenheit attribute and kept as text.
            String hiTemp = attributes.getValue("HiTempF");
            SiteHubWeatherForecastDay weatherDay = new SiteHubWeatherForecastDay(day, code, hiTemp);
            _days.add(weatherDay);
        }
    }

	@Override
	public void endElement(String uri, String localName, String name) {

	}
}
