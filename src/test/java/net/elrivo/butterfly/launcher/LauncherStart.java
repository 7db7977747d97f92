package net.elrivo.butterfly.launcher;

import android.graphics.Bitmap;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start in its host: the Launcher as HOME in Robolectric, with the default
 * workspace's applications installed, drawn to target/home.png. Run it with
 * mvn test -Dtest=LauncherStart (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {

    @Test
    public void start() throws Exception {
        Apps.install(RuntimeEnvironment.getApplication(), Apps.DEFAULT);
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().visible().get();
        View root = launcher.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        // the wallpaper behind the launcher's transparent window
        canvas.drawColor(0xFF154360);
        root.draw(canvas);
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
