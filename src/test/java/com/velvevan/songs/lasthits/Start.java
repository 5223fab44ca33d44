package com.velvevan.songs.lasthits;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, which plays Android's part: sends the launcher intent, lets
 * the app settle, and prints what the screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Audio573403 activity = new Host().<Audio573403>launch(null).get();
        StringBuilder screen = new StringBuilder("\n=== " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle() + " ===\n");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);

        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            screen.append(String.format("%d. %s%n   %s%n", i + 1, ((TextView) row.getChildAt(0)).getText(), ((TextView) row.getChildAt(1)).getText()));
        }
        screen.append("Status: ").append(((TextView) activity.findViewById(R.id.track_title)).getText()).append('\n');
        screen.append("Time: ").append(((TextView) activity.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView) activity.findViewById(R.id.time_total)).getText()).append('\n');
        System.out.println(screen);

        View root = activity.getWindow().getDecorView();
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to target/screen.png");
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            System.out.println("No screenshot: " + e);
        }
    }
}
