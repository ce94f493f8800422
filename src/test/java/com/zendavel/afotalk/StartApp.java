package com.zendavel.afotalk;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.StandInServer;

/**
 * Starts the app (README: the start command): the stand-in server, then the launcher activity, as
 * a phone would; after a few seconds (-Dafotalk.run, in ms) prints the activity in front and its
 * visible texts and writes the screen to app/target/screen.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        try (StandInServer server = new StandInServer().use()) {
            AppDriver app = new AppDriver();
            app.launch();
            app.run(Long.getLong("afotalk.run", 3000));
            Activity front = app.front();
            System.out.println("Activity in front: " + (front == null ? "none" : front.getClass().getName()));
            System.out.println("Texts shown: " + AppDriver.texts());
            File png = new File("target/screen.png");
            AppDriver.png(png);
            System.out.println("Screen: " + png.getAbsolutePath());
        }
    }
}
