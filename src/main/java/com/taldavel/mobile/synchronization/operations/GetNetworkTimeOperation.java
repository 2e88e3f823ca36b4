/*
 * Fetches the current time from a network source and writes it into column E3 of each
 * tb_KnownEvent row whose Guid was given through setGuids. setGuids has to be called before run,
 * since run iterates that list; if no time comes back, no rows are touched.
 */
package com.taldavel.mobile.synchronization.operations;

import android.content.Context;

import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.util.InternetTime;
import com.taldavel.mobile.util.LogFile;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class GetNetworkTimeOperation implements Runnable {

    private Context _context;

    private ArrayList<String> _guids;

    public GetNetworkTimeOperation(Context context) {
        this._context = context;

    }

    public void run() {
        LogFile.i("OP:NETM:Bgn");

        Date time = InternetTime.get(_context);
        if (time != null) {
            DataContext dc = new DataContext(_context);
            dc.open();

            for (String guid : _guids) {
                // Quotes are doubled so the guid stays inside the SQL string literal.
                dc.execWrite(String.format(Locale.US, "UPDATE tb_KnownEvent SET E3=%s WHERE Guid = '%s'", FormatSql.getDateTimeLong(time).toString(), guid.replace("'", "''")));
            }

            dc.close();
        }

        LogFile.i("OP:NETM:End");
    }

    public void setGuids(ArrayList<String> guids) {
        this._guids = guids;
    }
}
