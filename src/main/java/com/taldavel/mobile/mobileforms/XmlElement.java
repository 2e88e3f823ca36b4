/*
 * Holds one node of a parsed XML tree: its name, its string attributes in a Bundle, its text value
 * and its ordered children. Being Parcelable lets a whole tree travel inside Bundles and Intents.
 * writeToParcel writes the name, value, attributes and then the children, and writeList writes
 * each child through its own writeToParcel, so subtrees go out recursively. The private
 * constructor reads the fields back in that same order. The getChild lookups scan only the direct
 * children and return the first match or null.
 */
package com.taldavel.mobile.mobileforms;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class XmlElement implements Parcelable
{
	private String mName;
	private Bundle mAttributes;
	private String mValue;
	private List<XmlElement> mChildren;

	XmlElement(String name)
	{
		mName = name;
		mValue = null;
		mChildren = new ArrayList<XmlElement>();
		mAttributes = new Bundle();
	}

	/**
	 * The read order must match writeToParcel exactly, or the fields get mixed up.
	 */
	private XmlElement(Parcel in)
	{
		mName = in.readString();
		mValue = in.readString();
		mAttributes = in.readBundle();
		mChildren = new ArrayList<XmlElement>();
		// The class loader lets readList find this class's CREATOR and rebuild each child.
		in.readList(mChildren, getClass().getClassLoader());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mName);
		dest.writeString(mValue);
		dest.writeBundle(mAttributes);
		dest.writeList(mChildren);
	}

	public static final Parcelable.Creator<XmlElement> CREATOR = new Parcelable.Creator<XmlElement>()
	{
		public XmlElement createFromParcel(Parcel in)
		{
			return new XmlElement(in);
		}

		public XmlElement[] newArray(int size)
		{
			return new XmlElement[size];
		}
	};

	public String getName()
	{
		return mName;
	}

	public Bundle getAttributes()
	{
		return mAttributes;
	}

	public String getAttribute(String key)
	{
		return mAttributes.getString(key);
	}

	public String getValue()
	{
		return mValue;
	}

	/**
	 * Returns the live list; the XML handler appends children to it directly.
	 */
	public List<XmlElement> getChildren()
	{
		return mChildren;
	}

	public void addChild(XmlElement child)
	{
		mChildren.add(child);
	}

	public void setName(String name)
	{
		mName = name;
	}

	public void setAttribute(String key, String value)
	{
		mAttributes.putString(key, value);
	}

	public void setValue(String value)
	{
		mValue = value;
	}

	public void setAttributeBundleFromAttributes(Attributes atts)
	{
		for (int i = 0; i < atts.getLength(); i++)
		{
			// Keys are local names, so two attributes that differ only in namespace prefix keep
			// only the last value.
			mAttributes.putString(atts.getLocalName(i), atts.getValue(i));
		}
	}

	public XmlElement getChild(String name)
	{
		for (XmlElement xmlElement : mChildren)
		{
			// The first child with a matching name wins, even when later children share that name.
			if (xmlElement.getName().equals(name))
			{
				return xmlElement;
			}
		}
		return null;
	}

	public XmlElement getChild(String name, String attributeName, String attributeValue)
	{
		String value;
		for (XmlElement xmlElement : mChildren)
		{
			if (xmlElement.getName().equals(name))
			{
				value = xmlElement.getAttribute(attributeName);
				// A child without the attribute never matches, even when attributeValue is null.
				if (value != null && value.equals(attributeValue))
				{
					return xmlElement;
				}
			}
		}
		return null;
	}

	/**
	 * Matches on the attribute alone, whatever the child element's name.
	 */
	public XmlElement getChild(String attributeName, String attributeValue)
	{
		String value;
		for (XmlElement xmlElement : mChildren)
		{
			value = xmlElement.getAttribute(attributeName);
			if (value != null && value.equals(attributeValue))
			{
				return xmlElement;
			}
		}
		return null;
	}
}
