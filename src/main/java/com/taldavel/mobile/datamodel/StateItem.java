package com.taldavel.mobile.datamodel;

import java.util.Date;

/**
 * One value kept by SavedState, with the time it was last set. Items not modified within the last
 * 30 days are dropped when the saved state file is loaded.
 */
class StateItem
{
    String value;
    Date modifiedDate;

    StateItem()
    {
    }
}
