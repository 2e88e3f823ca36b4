package com.taldavel.mobile;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.geotrakker.CrumbListener;
import com.taldavel.mobile.geotrakker.CrumbService;
import com.taldavel.mobile.synchronization.NetworkScheduler;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;

import java.util.List;

/**
 * Holds process-wide static references to the Application, its context and the single
 * CoreApplication instance, and owns the binding to CrumbService.
 */
@SuppressWarnings("unused")
public class CoreApplication {
    private static CoreApplication _coreApplication;
    private static Application _application;
    private static Context _appContext;
    private CrumbService mBoundService;

    //region Initialization
    private CoreApplication(@NonNull Context application, @NonNull Application _this) {
        CoreApplication._appContext = application;
        CoreApplication._application = _this;
        CoreApplication._coreApplication = this;
    }

    /**
     * Only the first call creates the instance; later calls return without effect, even with
     * different arguments. The stored context is always the application context, never the one
     * passed in.
     */
    public static void createCoreApplication(@NonNull Context application, @NonNull Application _this) {
        if (CoreApplication._coreApplication != null)
            return;

        CoreApplication._coreApplication = new CoreApplication(application.getApplicationContext(), _this);
    }

    /**
     * Must run after createCoreApplication, because every step reads the static context. LogFile
     * gets the context first so the log lines below can be written.
     */
    public void onCreate() {
        LogFile.setContext(getApplicationContext());
        NetworkScheduler.getInstance().setContext(getApplicationContext());

        String buildTypeString = DNBridgeHolder.getBridge().getBuildType();

        LogFile.i("CORE:" + Misc.appVersion(getApplicationContext()) + "/--/" + buildTypeString + " (" + getApplicationContext().hashCode() + ")");

        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener());
    }

    public static Application getAndroidApplication() {
        return CoreApplication._application;
    }

    public static Context getApplicationContext() {
        return CoreApplication._appContext;
    }

    public static CoreApplication getCoreApplication() {
        return CoreApplication._coreApplication;
    }
    //endregion

    //region Lifecycle
    public class AppLifecycleListener implements LifecycleObserver {
        /**
         * Runs the task on the main thread after the delay, only if the process then reports
         * foreground importance or better (lower values rank higher). If the app has left the
         * foreground by then, the task is dropped and not retried.
         */
        private void startDelayedIfForegroundImportance(final Runnable delayedTask, int delayMillis) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
                ActivityManager.getMyMemoryState(myProcess);

                LogFile.d(String.format("CORE:SD imp %d, rc%d", myProcess.importance, myProcess.importanceReasonCode));

                if (myProcess.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    delayedTask.run();
            }, delayMillis);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onMoveToForeground() {
            LogFile.i("CORE:FG");

            ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(myProcess);

            LogFile.d(String.format("CORE:PI imp %d, rc%d", myProcess.importance, myProcess.importanceReasonCode));

            // Newer Android versions restrict starting services while the app is not in the
            // foreground. After 300 ms, the services here start only if the process still reports
            // foreground importance.
            startDelayedIfForegroundImportance(() -> {
                CoreApplication.this.setCrumbingEnabled(CrumbService.isCrumbingEnabledForEmployee(getApplicationContext()));

                getApplicationContext().startService(new Intent(getApplicationContext(), OnClearFromRecentService.class));
            }, 300);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onMoveToBackground() {
            LogFile.i("CORE:BG");
        }
    }
    //endregion

    //region Engine
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            LogFile.i("CORE:OnServiceConnected");

            // This is called when the connection with the service has been established, giving us the service object we can use
            // to interact with the service.  Because we have bound to a explicit service that we know is running in our own process,
            // we can cast its IBinder to a concrete class and directly access it.
            CoreApplication.this.mBoundService = ((CrumbService.LocalBinder)service).getService();

            CoreApplication.this.mBoundService.didBecomeActive();
        }

        public void onServiceDisconnected(ComponentName className) {
            LogFile.i("CORE:OnServiceDisconnected");

            // This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
            // Because it is running in our same process, we should never see this happen.
            CoreApplication.this.mBoundService = null;
        }
    };

    /**
     * bindService uses flags 0, so it does not create the service by itself; startService must
     * come first. mBoundService is set later, in onServiceConnected, so calls made before the
     * connection arrives start and bind again.
     */
    public void setCrumbingEnabled(boolean enabled) {
        if (enabled) {
            if (this.mBoundService == null) {
                this.getApplicationContext().startService(createExplicitFromImplicitIntent(this.getApplicationContext(), new Intent(CrumbService.class.getName())));
                this.getApplicationContext().bindService(
                        new Intent(this.getApplicationContext(), CrumbService.class),
                        this.mConnection,
                        0);
            } else
                this.mBoundService.didBecomeActive();
        } else if (this.mBoundService != null && this.mBoundService.isRunning())
            this.mBoundService.stopCrumbing(true);
    }

    public void crumbEngineTurnOff() {
        if (this.mBoundService != null)
            this.mBoundService.turnOff();
    }

    public boolean crumbEngineIsRunning() {
        return this.mBoundService != null && this.mBoundService.isRunning();
    }

    /**
     * While unbound, the login event itself is not forwarded. Enabling crumbing leads to
     * didBecomeActive once the connection is made.
     */
    public void crumbEngineHandleLoginEvent(boolean justLoggedIn) {
        if (this.mBoundService == null)
            this.setCrumbingEnabled(true);
        else
            this.mBoundService.handleLoginEvent(justLoggedIn);
    }

    public void crumbEngineHandleClockEvent(boolean justClockedIn) {
        if (this.mBoundService == null)
            this.setCrumbingEnabled(true);
        else
            this.mBoundService.handleClockEvent(justClockedIn);
    }

    /**
     * While unbound, the listener is dropped and only an error is logged. Callers must add it
     * again after binding.
     */
    public void crumbEngineAddListener(@NonNull CrumbListener listener) {
        if (this.mBoundService != null)
            this.mBoundService.addListener(listener);
        else
            LogFile.e("CORE:CrumbEngineAddListener:CrumbServiceNotBound");
    }

    public void crumbEngineRemoveListener(@NonNull CrumbListener listener) {
        if (this.mBoundService != null)
            this.mBoundService.removeListener(listener);
        else
            LogFile.e("CORE:CrumbEngineRemoveListener:CrumbServiceNotBound");
    }

    public void crumbEngineRescheduleNextSendEvent() {
        if (this.mBoundService != null)
            this.mBoundService.rescheduleNextSendEvent();
        else
            LogFile.e("CORE:CrumbEngineRescheduleNextSendEvent:CrumbServiceNotBound");
    }

    /**
     * Returns null unless exactly one service matches; no match or several matches both give null.
     * The copy keeps the action and extras of the implicit intent.
     */
    @Nullable
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        // Retrieve all services that can match the given intent
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

        // Make sure only one match was found
        if (resolveInfo == null || resolveInfo.size() != 1)
            return null;

        // Get component info and create ComponentName
        ServiceInfo serviceInfo = resolveInfo.get(0).serviceInfo;
        String packageName = serviceInfo.packageName;
        String className = serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        // Create a new intent. Use the old one for extras and such reuse
        Intent explicitIntent = new Intent(implicitIntent);

        // Set the component to be explicit
        explicitIntent.setComponent(component);

        return explicitIntent;
    }
    //endregion
}
