package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import app.galnenor.iss.safety.draeger.com.galnenor_app.AppTest;
import app.galnenor.iss.safety.draeger.com.galnenor_app.R;

/**
 * Starts the app in Robolectric as a device would: GalnenorApp, then the launcher activity the manifest names,
 * with the sync-server stand-in running on localhost and the app's settings pointing at it. Saves a screenshot of
 * the screen shown and its visible texts (target/screenshots/). With -Dstart.sync=true it then runs the main
 * menu's sync item against the stand-in and shows the screen the app goes to.
 * Run (README): mvn -q test -Dtest=StartApp [-Dstart.sync=true] && cat target/screenshots/*.txt
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        startServer();
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        show(screen, "first-screen");
        if (Boolean.getBoolean("start.sync")) {
            shadowOf(screen).clickMenuItem(R.id.action_synchronize);
            sync(false);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                screen = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            show(screen, "after-sync");
        }
    }

    private void show(Activity screen, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        Files.writeString(new File("target/screenshots/" + name + ".txt").toPath(), "== "
                + screen.getClass().getSimpleName() + " (" + screen.getTitle() + "), screenshot " + file.getAbsolutePath()
                + texts + "\n");
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText()).append(view.isEnabled() ? "" : " (disabled)");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
