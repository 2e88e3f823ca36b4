/*
 * Builds an XmlElement tree from storyboard XML as a SAX parser delivers it. Each start tag
 * creates an element, attaches it to the element on top of the stack and pushes it along with a
 * fresh text buffer; character data goes into the top buffer, and each end tag pops both and
 * stores the text as that element's value. mXpath follows the current path so that the root
 * "/pages" element is held apart as the result and every "/pages/page" element is stamped with the
 * storyboard guid. endDocument only logs state left over from unbalanced parsing.
 */
package com.taldavel.mobile.mobileforms;

import com.taldavel.mobile.util.LogFile;

import java.util.Locale;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StoryboardXmlHandler extends DefaultHandler
{
	/**
	 * The two stacks are pushed and popped together, so they always have the same depth.
	 */
	private Stack<XmlElement> mElementStack;
	private Stack<StringBuffer> mCharacterStack;
	private String mStoryboardGuid;
	/**
	 * Slash-joined path of the open elements, for example "/pages/page"; empty outside the root.
	 */
	private String mXpath;
	private XmlElement mPagesElement;

	StoryboardXmlHandler(String storyboardGuid)
	{
		mElementStack = new Stack<XmlElement>();
		mCharacterStack = new Stack<StringBuffer>();
		mStoryboardGuid = storyboardGuid;
		mXpath = "";
	}

	private void addToXpath(String element)
	{
		// Appending "pages" to an empty path gives "/pages".
		mXpath = String.format(Locale.US, "%s/%s", mXpath, element);
	}

	private void removeFromXpath(String element) throws SAXException
	{
		if (mXpath.length() == 0)
		{
			// Nothing left to remove
			return;
		}

		// The closing name must be the last segment of the path, otherwise parsing is stopped.
		if (!mXpath.endsWith(element))
		{
			throw new SAXException(String.format(Locale.US, "XPath error: [%s], [%s]", mXpath, element));
		}
		// Cuts the name plus its slash, for example "/pages/page" minus "page" (5 characters)
		// gives "/pages".
		mXpath = mXpath.substring(0, mXpath.length() - (element.length() + 1));
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		// Text before and after a child element goes into the same buffer, so the parent's value
		// joins the pieces.
		mCharacterStack.peek().append(ch, start, length);
	}

	@Override
	public void endDocument()
	{
		// After balanced tags all three are empty again, so anything left here is only logged.
		if (mElementStack.size() > 0)
		{
			LogFile.e(String.format(Locale.US, "SBXH:ElementStackNotEmpty:%d", mElementStack.size()));
		}
		if (mCharacterStack.size() > 0)
		{
			LogFile.e(String.format(Locale.US, "SBXH:CharacterStackNotEmpty:%d", mCharacterStack.size()));
		}
		if (mXpath.length() > 0)
		{
			LogFile.e(String.format(Locale.US, "SBXH:XPathNotEmpty:%s", mXpath));
		}
	}

	@Override
	public void endElement(String element, String localName, String qName) throws SAXException
	{
		XmlElement xmlElement = mElementStack.pop();
		StringBuffer characterData = mCharacterStack.pop();

		xmlElement.setValue(characterData.toString());
		removeFromXpath(localName);
	}

	@Override
	public void startDocument()
	{
	}

	@Override
	public void startElement(String ns, String localName, String qName, Attributes atts)
	{
		addToXpath(localName);

		XmlElement element = new XmlElement(localName);
		element.setAttributeBundleFromAttributes(atts);

		// The root must be "pages"; any other root finds the element stack empty when it tries to
		// attach to a parent.
		if (mXpath.equals("/pages")) // The pages element is not part of the hierarchy.
		{
			mPagesElement = element;
		}
		else
		{
			mElementStack.peek().getChildren().add(element);
		}

		// Every page element is tagged with the guid given to the constructor.
		if (mXpath.equals("/pages/page"))
		{
			element.setAttribute("storyboardGuid", mStoryboardGuid);
		}

		mElementStack.push(element);
		mCharacterStack.push(new StringBuffer());
	}

	/**
	 * Null until a "/pages" element has been parsed.
	 */
	public XmlElement getPagesElement()
	{
		return mPagesElement;
	}
}
