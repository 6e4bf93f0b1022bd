/*
 * Drives the app from SplashActivity through at most three screens under Robolectric, following
 * the intent each screen starts to build the next one. For every screen it reached, it prints the
 * title, the URLs its WebViews requested, any showing dialog and the latest toast, and saves a PNG
 * screenshot under target/.
 */
package com.zenlanex.chain.tac07414;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * Opens the app the way a device would (README: "Try the app"): the launcher, then each screen it
 * opens, against the stand-in backend. Prints what each screen shows and saves screenshots under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so the splash screen has
        // begun its work before the loop waits on it.
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The loop stops after the third screen, or earlier when a screen starts no further
        // activity.
        for (int step = 1; screen != null && step <= 3; step++) {
            final Intent[] next = new Intent[1];
            // A lambda cannot assign a local variable, so the condition stores each polled intent
            // in the one-element array; next[0] holds whatever the last poll returned.
            StubBackend.idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
            // The current screen is shown only after waiting, so the printout and screenshot
            // reflect what it displays once its backend work has run.
            show(step, screen);
            // A null intent, or one without a component, ends the loop. Otherwise the named class
            // is loaded and built with that intent, so its extras reach the next screen.
            screen = next[0] == null || next[0].getComponent() == null ? null
                    : Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName())
                            .asSubclass(Activity.class), next[0]).setup().get();
        }
    }

    private static void show(int step, Activity activity) throws Exception {
        System.out.println("screen " + step + ": " + activity.getClass().getSimpleName()
                + ", title \"" + activity.getTitle() + "\"");
        View root = activity.getWindow().getDecorView();
        for (WebView web : WebViews.in(root)) {
            System.out.println("  web page requested: " + shadowOf(web).getLastLoadedUrl());
        }
        // The latest dialog may belong to an earlier screen, so it is printed only while it is
        // still showing.
        if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
            System.out.println("  dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Bitmap.createBitmap rejects a width or height of zero, so an unmeasured view still gets
        // a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example, step 1 writes target/start-1-SplashActivity.png. FileOutputStream fails if
        // the target directory does not exist.
        String file = "target/start-" + step + "-" + activity.getClass().getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + file);
    }

    /** The WebViews in a view tree. */
    private static final class WebViews {
        /**
         * Searches depth-first in child order and returns an empty list when there is none. A
         * WebView's own children are not searched.
         */
        static java.util.List<WebView> in(View view) {
            java.util.List<WebView> found = new java.util.ArrayList<>();
            if (view instanceof WebView) {
                found.add((WebView) view);
            } else if (view instanceof android.view.ViewGroup) {
                android.view.ViewGroup group = (android.view.ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    found.addAll(in(group.getChildAt(i)));
                }
            }
            return found;
        }
    }
}
