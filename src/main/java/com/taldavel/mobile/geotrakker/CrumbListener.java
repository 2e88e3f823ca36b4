/*
 * Callback receiving the count of unsent crumbs when a send completes.
 */
package com.taldavel.mobile.geotrakker;

public interface CrumbListener {
    public void crumbSendComplete(int unsent);
}
