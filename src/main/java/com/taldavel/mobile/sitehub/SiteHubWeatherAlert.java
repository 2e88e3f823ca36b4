/*
 * Holds one weather alert's type and bulletin text, as read from an Alert element's Type and
 * Bulletin attributes.
 */
package com.taldavel.mobile.sitehub;

public class SiteHubWeatherAlert {

    private String _type;
    private String _bulletin;

    public String getBulletin() {
        return _bulletin;
    }

    public String getType() {
        return _type;
    }

    public void setBulletin(String bulletin) {
        this._bulletin = bulletin;
    }

    public void setType(String type) {
        this._type = type;
    }
}
