/*
 * Holds contact details keyed by type and writes them as a contactInformation XML element. getOLD
 * fills the map from an owner's tb_ContactInformation rows through setContact. getContactInfo and
 * toXml then read the map through the private getContact.
 */
package com.taldavel.mobile.datamodel;

import android.database.Cursor;

import com.taldavel.mobile.util.Misc;

import java.util.Enumeration;
import java.util.Hashtable;

public class ContactInformation extends ManagedObject {
    /**
     * Created on the first setContact. While it is null the object has no contacts, and every
     * reader treats it as empty.
     */
    private Hashtable<String, Contact> _contacts = null;

    /**
     * Returns null, not an empty object, when the cursor is null or has no rows. A type that
     * appears twice keeps the info from the later row.
     */
    public static ContactInformation getOLD(DataContext dc, String guid) {
        String sql = "SELECT Type,Info FROM tb_ContactInformation WHERE OwnerGuid = ?";
        Cursor c = dc.select(sql, new String[] { guid });
        ContactInformation ret = null;
        if (c != null) {
            int n = c.getCount();
            for (int i = 0; i < n; i++) {
                if (ret == null) {
                    ret = new ContactInformation();
                }
                String type = FormatSql.stringFromSql(c, 0);
                String info = FormatSql.stringFromSql(c, 1);
                ret.setContact(type, new Contact(info));
                c.moveToNext();
            }
            c.close();
        }
        return ret;
    }

    public String getContactInfo(String type) {
        Contact c = getContact(type);
        if (c != null) {
            return c.getInfo();
        }
        return null;
    }

    public void setContact(String key, Contact contact) {
        // Null contacts are ignored, so the map never holds a null value. An existing key is
        // replaced.
        if (contact == null) {
            return;
        }
        if (_contacts == null) {
            _contacts = new Hashtable<String, Contact>();
        }
        _contacts.put(key, contact);
    }

    private Contact getContact(String key) {
        if (_contacts == null) {
            return null;
        }
        return _contacts.get(key);
    }

    public String toXml() {
        if (_contacts == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        Enumeration<String> e = _contacts.keys();
        while (e.hasMoreElements()) {
            String type = e.nextElement();
            Contact contact = getContact(type);
            if (contact != null) {
                if (contact.getInfo() != null) {
                    sb.append("<contact type=\"" + type + "\">" + Misc.encodeForXml(contact.getInfo()) + "</contact>");
                }
            }
        }
        // The wrapper is left out when no contact had info, so a null map and a map whose entries
        // all lack info both give "". Element order follows Hashtable key enumeration, which is
        // unspecified.
        if (sb.length() > 0) {
            return "<contactInformation>" + sb.toString() + "</contactInformation>";
        }
        return "";
    }

}
