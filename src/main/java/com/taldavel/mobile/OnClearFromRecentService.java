package com.taldavel.mobile;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.taldavel.mobile.util.LogFile;

public class OnClearFromRecentService extends Service {
    @Override
    public void onDestroy() {
        super.onDestroy();

        LogFile.i("OCFR:Dest");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogFile.i("OCFR:Strt");

        // Not sticky: it is not restarted if the process is killed.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stops itself when the task is removed from recents.
        LogFile.i("OCFR:TskRm");

        this.stopSelf();
    }
}
