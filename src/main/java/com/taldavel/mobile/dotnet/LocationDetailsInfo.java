/*
 * Flattens a Jobsite into a record of public fields for identity, address, coordinates and contact
 * details. FromJobsite fills those fields from the jobsite's getters.
 */
package com.taldavel.mobile.dotnet;

import com.taldavel.mobile.datamodel.Contact;
import com.taldavel.mobile.datamodel.Jobsite;

public class LocationDetailsInfo {
    public String Notes;
    public String Number;
    public String Id;
    public boolean IsActive;
    public String Name;
    public String ContactName;
    public String MobilePhone;
    public String Address1;
    public String Address2;
    public String City;
    public String State;
    public String Zip;
    public String HomePhone;
    public String Email;
    public Double Latitude;
    public Double Longitude;
    
    /**
     * Uses double-brace initialization, so the result is an anonymous subclass instance. The
     * address fields stay null when the jobsite has no address. The coordinates also need the
     * address's location to be non-null.
     */
    public static LocationDetailsInfo FromJobsite(final Jobsite location) {
        return new LocationDetailsInfo() {{
            Id = location.getGuid();
            Number = location.getIdNumber();
            Name = location.getName();
            Notes = location.getComments();
            ContactName = location.getContactName();
            
            if(location.getAddress() != null) {
                Address1 = location.getAddress().getAddress1();
                Address2 = location.getAddress().getAddress2();
                City = location.getAddress().getCity();
                State = location.getAddress().getState();
                Zip = location.getAddress().getZip();
                if(location.getAddress().getLocation() != null) {
                    Latitude = location.getLatitude();
                    Longitude = location.getLongitude();
                }
            }
            
            // Contact details are read from the jobsite's contact information whether or not an
            // address exists, with one lookup per Contact type.
            HomePhone = location.getContactInformation().getContactInfo(Contact.TYPE_PHONE);
            MobilePhone = location.getContactInformation().getContactInfo(Contact.TYPE_MOBILE);
            Email = location.getContactInformation().getContactInfo(Contact.TYPE_EMAIL);
            
            // Every object this factory builds is marked active, whatever the jobsite holds.
            IsActive = true;
        }};
    }
}
