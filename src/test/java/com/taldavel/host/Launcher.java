package com.taldavel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import org.robolectric.RuntimeEnvironment;

import com.taldavel.mobile.CoreApplication;
import com.taldavel.mobile.TaldavelMobile;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.pocketclock.TeamViewDataModel;
import com.taldavel.mobile.synchronization.Synchronizer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Starts the program the way the device does: the launcher activity, then the activity it opens. */
public final class Launcher {
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    private Launcher() {
    }

    /**
     * Robolectric gives each test a new Application but keeps the classes' static fields, which a
     * new process would not have: the app's own (CoreApplication with its bound service, the open
     * database) and androidx's process singletons are cleared, the host's Application start runs
     * again on the current Application, and the androidx.startup provider starts as the OS would
     * (Robolectric creates no content providers).
     */
    public static void freshProcess() {
        controllers.clear();
        try {
            CoreApplication old = CoreApplication.getCoreApplication();
            if (old != null)
                setField(CoreApplication.class, old, "mBoundService", null);
            setField(CoreApplication.class, null, "_coreApplication", null);
            SQLiteOpenHelper helper = (SQLiteOpenHelper) getField(DataContext.class, "_dataContextHelper");
            if (helper != null)
                helper.close();
            setField(DataContext.class, null, "_dataContextHelper", null);
            setField(TeamViewDataModel.class, null, "_instance", null);
            Synchronizer.ActiveInstance = null;
            setField(AppInitializer.class, null, "sInstance", null);

            ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
            if (owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                setField(ProcessLifecycleOwner.class, owner, "startedCounter", 0);
                setField(ProcessLifecycleOwner.class, owner, "resumedCounter", 0);
                owner.dispatchPauseIfNeeded$lifecycle_process();
                owner.dispatchStopIfNeeded$lifecycle_process();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        RuntimeEnvironment.getApplication().onCreate();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.taldavel.mobile.androidx-startup");
    }

    private static Object getField(Class<?> type, String name) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void setField(Class<?> type, Object target, String name, Object value) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** Launches TaldavelMobile and returns the activity it started, created and resumed. */
    public static Activity launch() {
        freshProcess();
        ActivityController<TaldavelMobile> launcher = Robolectric.buildActivity(TaldavelMobile.class).setup();
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        Activity activity = follow(next);
        idle();
        return activity;
    }

    /** Creates and resumes the activity that an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.put(controller.get(), controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pauses and stops an activity that follow created, as when the user switches to another app. */
    public static void sendToBackground(Activity activity) {
        controllers.get(activity).pause().stop();
    }

    /** Runs what the main looper has due, including delayed posts up to a second ahead. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static android.content.Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
