package com.taldavel.mobile.synchronization;

import android.content.Context;

import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.synchronization.operations.SendEmployeeStateOperation;
import com.taldavel.mobile.synchronization.operations.SendTimeRecordsOperation;
import com.taldavel.mobile.util.LogFile;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide queue of network operations. They run one after another on a single background
 * thread, in the order they were added. A manual sync is refused while operations are pending
 * (Synchronizer.syncPreCheck, error 111).
 */
public class NetworkScheduler {
    private static NetworkScheduler _instance;

    private final ExecutorService _executor = Executors.newSingleThreadExecutor();
    private final AtomicInteger _pending = new AtomicInteger();
    private Context _context;

    private NetworkScheduler() {
    }

    public static synchronized NetworkScheduler getInstance() {
        if (_instance == null)
            _instance = new NetworkScheduler();

        return _instance;
    }

    public void setContext(Context context) {
        _context = context.getApplicationContext();
    }

    public void addOperation(final Runnable operation) {
        _pending.incrementAndGet();

        _executor.execute(() -> {
            try {
                operation.run();
            } catch (Exception e) {
                LogFile.e("NSCH:OpFail", operation.getClass().getSimpleName(), e, false);
            } finally {
                _pending.decrementAndGet();
            }
        });
    }

    public boolean hasPendingOperations() {
        return _pending.get() > 0;
    }

    /**
     * Called right after a clock event: when the settings say to send after clocking in, the new
     * time records and the employees' state are sent at once instead of with the next sync.
     */
    public void trySendForClockEvent() {
        if (_context == null || AppSettings.getSendAfterClockIn(_context) != 1)
            return;

        LogFile.i("NSCH:SendForClockEvent");

        addOperation(new SendTimeRecordsOperation(_context));
        addOperation(new SendEmployeeStateOperation(_context));
    }
}
