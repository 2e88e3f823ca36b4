/*
 * Parses a saved server response file with SAX into CrumbHolder objects, plus info and error
 * messages. The handler tracks its position as a slash-joined path in mXpath and ignores
 * everything outside a jobClockNET root. Each start event pushes a target object and a fresh text
 * buffer onto two parallel stacks, characters appends to the top buffer, and each end event pops
 * both and hands the text to a setter chosen by the full path. After parse returns, callers read
 * getCrumbs, getErrorCode and getInfoMessages; no field is ever reset, so a second parse on the
 * same instance adds to the earlier results.
 */
package com.taldavel.mobile.geotrakker;

import com.taldavel.mobile.synchronization.ResponseData;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobile.util.Tuple;
import com.taldavel.mobile.util.TupleList;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class CrumbResponseHandler extends DefaultHandler 
{
	// Instance methods -------------------------------------------------------------------------------------------------------
	
	  private void addToXpath(String s)
	  {
		  // Appends one path segment: from an empty path, jobClockNET gives /jobClockNET, then
		  // crumbs gives /jobClockNET/crumbs.
		  mXpath = String.format(Locale.US, "%s/%s", mXpath, s);
	  }

	  /**
	   * Called for an altitude element; element is the CrumbHolder pushed at the enclosing crumb,
	   * which child elements inherit in startElement. Empty text leaves the field unchanged.
	   * Non-numeric text makes parseDouble throw NumberFormatException, which ends the parse and
	   * is caught in parse as error 103.
	   */
	  private static void endCrumbsCrumbGeoCoordinateAltitude(Object element, String s)
	  {
		  CrumbHolder crumb = (CrumbHolder) element;

		  if (s != null && s.length() > 0)
		    crumb.altitude = Double.parseDouble(s);
	  }

	  private static void endCrumbsCrumbGeoCoordinateHorizontalAccuracy(Object element, String s)
	  {
		  CrumbHolder crumb = (CrumbHolder) element;

		  if (s != null && s.length() > 0)
		    crumb.horizontalAccuracy = Double.parseDouble(s);
	  }

	  /**
	   * Latitude and longitude are set independently, so a crumb missing one of them keeps the
	   * CrumbHolder default for it.
	   */
	  private static void endCrumbsCrumbGeoCoordinateLatitude(Object element, String s)
	  {
		  CrumbHolder crumb = (CrumbHolder) element;

		  if (s != null && s.length() > 0)
		    crumb.latitude = Double.parseDouble(s);
	  }

	  private static void endCrumbsCrumbGeoCoordinateLongitude(Object element, String s)
	  {
		  CrumbHolder crumb = (CrumbHolder) element;

		  if (s != null && s.length() > 0)
		    crumb.longitude = Double.parseDouble(s);
	  }

	  private static void endCrumbsCrumbGeoCoordinateSpeed(Object element, String s)
	  {
		  CrumbHolder crumb = (CrumbHolder) element;

		  if (s != null && s.length() > 0)
		    crumb.speed = Double.parseDouble(s);
	  }

	  /**
	   * The time stamp is UTC, as LocationHelper writes it, so it goes through the UTC date-time
	   * parser.
	   */
	  private static void endCrumbsCrumbGeoCoordinateTimeStamp(Object element, String s)
	  {
		  CrumbHolder crumb = (CrumbHolder) element;

		  if (s != null && s.length() > 0)
		    crumb.timeStamp = Misc.parseUtcDateTimeString(s);
	  }

	  private static void endCrumbsCrumbGeoCoordinateVerticalAccuracy(Object element, String s)
	  {
		  CrumbHolder crumb = (CrumbHolder) element;

		  if (s != null && s.length() > 0)
		    crumb.verticalAccuracy = Double.parseDouble(s);
	  }

	  private void removeFromXpath(String element) throws SAXException
	  {
		  // When the XML parser detects that there are two closing root elements (e.g., information after a root closing tag)
		  // we still get the endElement method invoked even though we never started it.
		  if (mXpath.length() == 0)
			  return;

		  // A mismatch between the path's end and the closing name throws, which aborts the parse.
		  if (!mXpath.endsWith(element))
			  throw new SAXException(String.format(Locale.US, "XPath error: [%s], [%s]", mXpath, element));

		  // Example: removing crumbs from /jobClockNET/crumbs cuts 7 characters (6 letters plus
		  // the slash), leaving /jobClockNET.
		  mXpath = mXpath.substring(0, mXpath.length() - (element.length() + 1)); // Adjusting for one slash
	  }

	  /**
	   * Builds a crumb from a crumb element's attributes and adds it to crumbs at once, so it is
	   * in the result even if its geoCoordinate children are missing or empty. The returned object
	   * is pushed by startElement, so the child handlers fill this same instance.
	   */
	  private static CrumbHolder startCrumbsCrumb(Attributes attributes, ArrayList<CrumbHolder> crumbs)
	  {
		  CrumbHolder crumb = new CrumbHolder();

		  // Collect attributes
		  String val;		 
		  val = Misc.nullIfEmpty(attributes.getValue("employeeGuid"));
		  crumb.createdByGuid = val;
		  crumb.createdDate = Misc.parseDateTimeString(attributes.getValue("createdDate"));
		  // A missing or empty kind attribute gives kind 0; otherwise Crumb.kindForName maps the
		  // name.
		  val = Misc.nullIfEmpty(attributes.getValue("kind"));
		  if (val != null)
			  crumb.kind = Crumb.kindForName(val);
		  else
			  crumb.kind = 0;

		  crumbs.add(crumb);
		  
		  return crumb;
	  }
	  
	  // Members ----------------------------------------------------------------------------------------------------------------
	  
	  private Stack<Object> mElementStack = new Stack<Object>();  
	  /**
	   * One text buffer per open element, pushed and popped together with mElementStack, so the
	   * top buffer always belongs to the element being read.
	   */
	  private Stack<Object> mCharacterStack = new Stack<Object>();
	  
	  /**
	   * Set in startDocument and used in endDocument to log how long the parse took.
	   */
	  private long mStartMs = 0;
	  /**
	   * Path of the currently open elements, such as /jobClockNET/crumbs/crumb; empty before the
	   * root opens and after it closes.
	   */
	  private String mXpath = "";
	  /**
	   * Stays 0 with no error; endDocument sets it from error message names, and parse sets 103 on
	   * an exception when nothing set it before.
	   */
	  private int mErrorCode = 0;
	  /**
	   * Filled by ResponseData.startMessagesMessage together with mErrorMessages; getInfoMessages
	   * joins each entry's Value.
	   */
	  private TupleList	mInfoMessages = new TupleList();
	  private TupleList	mErrorMessages = new TupleList();
	  private ArrayList<CrumbHolder> mCrumbs = new ArrayList<CrumbHolder>();
	  	  	  
	  // SAXParser overrides ----------------------------------------------------------------------------------------------------

	  public void characters(	char[] ch, 
		  						int start, 
		  						int length) 
	  {
		  // If documents do not begin with "/jobClockNET" we ignore them. This might happen because there is some junk before the result.
		  if (!mXpath.startsWith("/jobClockNET"))
			  return;

		  // SAX may deliver one element's text in several chunks, so each chunk is appended to the
		  // buffer rather than replacing it.
		  StringBuffer buffer = (StringBuffer) mCharacterStack.peek();
		  buffer.append(ch, start, length);
	  }

	  public void endDocument() {
		  // Leftover stack entries or a leftover path mean start and end events did not balance;
		  // they are only logged.
		  if (mElementStack.size() > 0)
		  {
			  LogFile.e(String.format(Locale.US, "CRRH:ElementStackNotEmpty:%d", mElementStack.size()));
		  }

		  if (mCharacterStack.size() > 0)
		  {
			  LogFile.e(String.format(Locale.US, "CRRH:CharacterStackNotEmpty:%d", mElementStack.size()));
		  }

		  if (mXpath.length() > 0)
		  {
			  LogFile.e(String.format(Locale.US, "CRRH:XPathNotEmpty:%s", mXpath));
		  }
	
		  LogFile.i("CRRH:XmlParse:" + Misc.elapsedSeconds(mStartMs) + "s");

		  // Each error Name must hold an integer code, and the last error wins: errors named 201
		  // then 305 leave 305. A non-numeric Name throws NumberFormatException out of
		  // endDocument, which parse catches.
		  for (Tuple error : mErrorMessages)
		  {
			  LogFile.e("CRRH:" + error.Value);	
			  mErrorCode = Integer.parseInt(error.Name);
		  }
	  }

	  public void endElement(	String uri, 
	  							String localName, 
	  							String name) throws SAXException
	  {
		  // If documents do not begin with "/jobClockNET" we ignore them. This might happen because there is some junk before the result.
		  if (!mXpath.startsWith("/jobClockNET"))
			  return;

		  // Pops in the order startElement pushed, before the path segment is removed, so the path
		  // compared below still ends with the closing element.
		  Object element = mElementStack.pop();
		  StringBuffer buffer = (StringBuffer) mCharacterStack.pop();

		  String val = buffer.toString();

		  // Only these full paths consume text; any other element's text is dropped, including
		  // geoCoordinate fields outside a crumb.
		  if (mXpath.equals("/jobClockNET/messages/message"))
		  {
			  ResponseData.endMessagesMessage(element, val);
		  }
		  else if (mXpath.equals("/jobClockNET/crumbs/crumb/geoCoordinate/latitude"))
		  {
			  endCrumbsCrumbGeoCoordinateLatitude(element, val);
		  }
		  else if (mXpath.equals("/jobClockNET/crumbs/crumb/geoCoordinate/longitude"))
		  {
			  endCrumbsCrumbGeoCoordinateLongitude(element, val);
		  }
		  else if (mXpath.equals("/jobClockNET/crumbs/crumb/geoCoordinate/horizontalAccuracy"))
		  {
			  endCrumbsCrumbGeoCoordinateHorizontalAccuracy(element, val);
		  }
		  else if (mXpath.equals("/jobClockNET/crumbs/crumb/geoCoordinate/verticalAccuracy"))
		  {
			  endCrumbsCrumbGeoCoordinateVerticalAccuracy(element, val);
		  }
		  else if (mXpath.equals("/jobClockNET/crumbs/crumb/geoCoordinate/timeStamp"))
		  {
			  endCrumbsCrumbGeoCoordinateTimeStamp(element, val);
		  }
		  else if (mXpath.equals("/jobClockNET/crumbs/crumb/geoCoordinate/altitude"))
		  {
			  endCrumbsCrumbGeoCoordinateAltitude(element, val);
		  }
		  else if (mXpath.equals("/jobClockNET/crumbs/crumb/geoCoordinate/speed"))
		  {
			  endCrumbsCrumbGeoCoordinateSpeed(element, val);
		  }
		  // Runs for every element inside the root, matched or not, to keep mXpath in step with
		  // the two stacks.
		  removeFromXpath(localName);
	  }

	  /**
	   * Joins the info texts in the order they were added, with no separator; returns an empty
	   * string when there are none.
	   */
	  public String getInfoMessages()
	  {
		  StringBuilder builder = new StringBuilder();

		  for (Tuple info : mInfoMessages)
		  {
			  builder.append(info.Value);
		  }
                                      
		  return builder.toString();
	  }

	  // Methods ----------------------------------------------------------------------------------------------------------------

	  public void parse(	String path) 
	  {
		  // Reads the file at path through this handler. Any Exception or Error, such as a missing
		  // file or malformed XML, is logged and becomes error code 103 unless a code was already
		  // set. Nothing is thrown to the caller, so callers check getErrorCode.
		  InputStream stream = null;
		  try
		  {
			  // Create a new parser
			  SAXParserFactory factory = SAXParserFactory.newInstance();
			  SAXParser parser = factory.newSAXParser();
			  XMLReader reader = parser.getXMLReader();
			  reader.setContentHandler(this);
			  // Never resolve external entities
			  reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

			  // Do it
			  stream = new BufferedInputStream(new FileInputStream(path));
			  reader.parse(new InputSource(stream));
		  }
		  catch(Exception exception)
		  {
			  if (mErrorCode == 0)
			  {
				  mErrorCode = 103;
			  }
			  LogFile.e(exception);
		  }
		  catch(Error error)
		  {
			  if (mErrorCode == 0)
			  {
				  mErrorCode = 103;
			  } 
			  LogFile.e(error);
		  }
		  finally
		  { 
			  // The stream is closed even after a failure; an IOException on close is ignored.
			  try {
				  if (stream != null)
					  stream.close();
			  } 
			  catch (IOException e) { }
		  }
	  }

	  public void startDocument() {
		  mStartMs = System.currentTimeMillis();
	  }

	  public void startElement(	String uri, 
	  							String localName, 
	  							String name, 
	  							Attributes attributes)
	  {
		  // If documents do not begin with "/jobClockNET" we ignore them. This might happen because there is some junk before the result.
		  if (!mXpath.startsWith("/jobClockNET") && !localName.equals("jobClockNET"))
			  return;

		  // Update the XPath
		  addToXpath(localName);

		  // Child elements inherit the parent's structure
		  Object element = null;

		  // A child starts with its parent's object, so latitude under crumb/geoCoordinate
		  // receives the CrumbHolder created at crumb.
		  if (!mElementStack.empty())
			  element = mElementStack.peek();

		  // Create an element on first encounter
		  if (mXpath.equals("/jobClockNET/messages/message"))
		  {
			  element = ResponseData.startMessagesMessage(attributes, mInfoMessages, mErrorMessages);
		  }
		  // Crumb	
		  else if (mXpath.equals("/jobClockNET/crumbs/crumb"))
		  {
			  element = startCrumbsCrumb(attributes, mCrumbs);
		  }

		  // The root, seen with an empty stack, gets a placeholder. Its children then inherit it,
		  // which keeps one entry per open element on each stack.
		  if (element == null)
			  element = new Object();

		  // Push each
		  mElementStack.push(element);
		  mCharacterStack.push(new StringBuffer());
	  }

	/**
	 * Returns the live list rather than a copy, with crumbs in document order.
	 */
	public ArrayList<CrumbHolder> getCrumbs() { return mCrumbs; }
	public int getErrorCode() { return mErrorCode; }
}
