/*
 * Wraps InternetTime.get in a Runnable so the lookup can run on another thread; getResult returns
 * null until run() has stored the Date.
 */
package com.taldavel.mobile.mobileforms;

import android.content.Context;

import com.taldavel.mobile.util.InternetTime;

import java.util.Date;

/**
 * Retrieves the time from the network utility.
 */
public class GetNetworkTimeAsync implements Runnable {
    private Context context;
    private Date result;

    public GetNetworkTimeAsync(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        result = InternetTime.get(context);
    }

    public Date getResult() {
        return result;
    }
}
