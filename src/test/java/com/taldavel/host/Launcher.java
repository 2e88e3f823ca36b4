package com.taldavel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import org.robolectric.RuntimeEnvironment;

import com.taldavel.mobile.TaldavelMobile;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Starts the program the way the device does: the launcher activity, then the activity it opens. */
public final class Launcher {
    private Launcher() {
    }

    /**
     * Robolectric gives each test a new Application but keeps the classes' static fields, which a
     * new process would not have: the app's own (CoreApplication, the open database) are cleared
     * and the host's Application start runs again on the new Application.
     */
    public static void freshProcess() {
        try {
            java.lang.reflect.Field core = com.taldavel.mobile.CoreApplication.class.getDeclaredField("_coreApplication");
            core.setAccessible(true);
            core.set(null, null);
            java.lang.reflect.Field db = com.taldavel.mobile.datamodel.DataContext.class.getDeclaredField("_dataContextHelper");
            db.setAccessible(true);
            android.database.sqlite.SQLiteOpenHelper helper = (android.database.sqlite.SQLiteOpenHelper) db.get(null);
            if (helper != null)
                helper.close();
            db.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** Launches TaldavelMobile and returns the activity it started, created and resumed. */
    public static Activity launch() {
        freshProcess();
        // Robolectric creates no content providers: start the androidx.startup one as the OS would.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.taldavel.mobile.androidx-startup");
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
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what the main looper has due, including delayed posts up to a second ahead. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static android.content.Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
