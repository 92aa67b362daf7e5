package com.selverel.cyzone.maquilladorvirtual.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.selverel.cyzone.maquilladorvirtual.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Stand-in for a device: starts the app under Robolectric, its host here, with the backend
 * stand-in (LocalServer) running and the JVM's proxy pointed at it. MainActivity is built
 * through its lifecycle and its screen is written to target/screen.png (or the file the system
 * property "screen" names). Not a test: run it with the README's start command.
 */
public class Launcher
{
    public static void main(String[] args) throws Exception
    {
        LocalServer.start();
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures())
        {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run
    {
        @Test
        public void start() throws Exception
        {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            writeScreen(activity.getWindow().getDecorView(), new File(System.getProperty("screen", "target/screen.png")));
        }
    }

    static void writeScreen(View view, File file) throws Exception
    {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + file.getAbsolutePath());
    }
}
