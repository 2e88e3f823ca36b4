/*
 * Orders feed items by event time, comparing millisecond values, so later events sort ahead of
 * earlier ones.
 */
package com.taldavel.mobile.sitehub;

import java.util.Comparator;

public class SiteHubFeedDataModelComparator implements Comparator<SiteHubFeedDataModelItem> {
    @Override
    public int compare(SiteHubFeedDataModelItem k1, SiteHubFeedDataModelItem k2) {
        // Newest first.
        return Long.compare(k2.getDateTime().getTime(), k1.getDateTime().getTime());
    }
}
