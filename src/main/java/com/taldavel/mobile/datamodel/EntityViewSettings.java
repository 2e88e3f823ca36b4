/*
 * Holds list display options; a ShowOrder of 2 or 3 turns on a subtitle line.
 */
package com.taldavel.mobile.datamodel;

public class EntityViewSettings {

    public int LanguageId;
    public int NameOrder;
    public int ShowOrder;
    public int SortBy;

    public boolean getShowSubtitle() {
        return this.ShowOrder == 3 || this.ShowOrder == 2;
    }
}
