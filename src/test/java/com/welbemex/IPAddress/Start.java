/*
 * Starts MainActivity through its full setup with background work run inline, then walks the
 * layout that holds the flag and prints one line per view: its resource entry name, then its text,
 * the decoded flag's size, or nothing.
 */
package com.welbemex.IPAddress;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Not a test: the README's start command runs MainActivity here, as its host, and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // Logo and Description end within setup()
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only direct children are listed; views nested deeper are skipped.
        ViewGroup screen = (ViewGroup) activity.findViewById(R.id.flag).getParent();
        for (int i = 0; i < screen.getChildCount(); i++) {
            View view = screen.getChildAt(i);
            // Views that are neither text views nor image views with a drawable print nothing
            // after the name.
            Object shows = view instanceof TextView ? ((TextView) view).getText() : "";
            if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
                Bitmap flag = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
                shows = flag.getWidth() + "x" + flag.getHeight() + " image";
            }
            // getResourceEntryName throws for a view without an id, so every child here needs one.
            System.out.println(activity.getResources().getResourceEntryName(view.getId()) + ": " + shows);
        }
    }
}
