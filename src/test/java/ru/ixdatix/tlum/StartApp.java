/*
 * Walks the app's screens in the order a user would see them. It launches the launcher, then
 * builds whichever activity the current screen started. For each such screen it prints the texts,
 * saves a PNG of its decor view and, if the screen has a list, clicks the row named Москва. The
 * loop stops once next finds no further started activity.
 */
package ru.ixdatix.tlum;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import ru.ixdatix.tlum.activities.LauncherActivity;

/**
 * The app's start, run by the README's start command (not a test): the stand-in server, the
 * launcher activity in Robolectric, the texts of each screen it opens and a PNG screenshot of it
 * under target/. On the first-run city picker it picks Moscow, as a user would.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        Activity screen = launch(LauncherActivity.class);
        // The launcher itself is never printed or captured; numbering starts at 1 with the first
        // activity it starts.
        for (int n = 1; (screen = next(screen)) != null; n++) {
            settle();
            settle();
            System.out.println("=== Screen " + n + ": " + screen.getClass().getSimpleName());
            for (String text : texts(screen)) {
                System.out.println(text);
            }
            View decor = screen.getWindow().getDecorView();
            // createBitmap throws on a zero width or height, so this relies on the decor view
            // being laid out by now.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/screen-" + n + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("(screenshot " + png.getAbsolutePath() + ")");
            ListView list = screen.findViewById(android.R.id.list);
            if (list != null) {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    // With no convertView, each row comes straight from the adapter, on screen or
                    // not; rows without tvNameCity are skipped.
                    View row = list.getAdapter().getView(i, null, list);
                    TextView name = row.findViewById(R.id.tvNameCity);
                    if (name != null && "Москва".contentEquals(name.getText())) {
                        // This click is what may start the following screen; without a match the
                        // loop goes on only if the screen started one itself.
                        list.performItemClick(row, i, list.getAdapter().getItemId(i));
                        break;
                    }
                }
            }
        }
    }

    private static Activity next(Activity current) {
        Intent intent = Shadows.shadowOf(current).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Building with the started intent keeps its extras; setup brings the activity through
            // create, start and resume before it is drawn.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
