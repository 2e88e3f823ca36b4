package com.taldavel.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The program's start (README): Robolectric starts the launcher activity under the manifest's
 * Application (the host stand-in), then this prints the screen it reaches and saves its picture
 * to target/start-screen.png. Run with: mvn -q test -Dtest=StartProgram
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
    @Test
    public void start() throws Exception {
        Session.cloud();
        Activity screen = Launcher.launch();
        System.out.println(Screen.describe(screen));
        File png = Screen.savePng(screen, new File("target/start-screen.png"));
        System.out.println("Picture: " + png.getAbsolutePath());
    }
}
