/*
 * Boots the application Robolectric builds from the manifest and checks that it is a
 * TC_Application whose services data reports version 100. It then starts the package's launch
 * intent as TC_SetupWizard and checks that the start page is visible and the button reads Next.
 * Last, it draws the wizard's window at 720 by 480 pixels into a bitmap, saves it as a PNG under
 * target/screenshots, and passes only if that file is not empty.
 */
package com.ixvilix.trackchecker_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import com.ixvilix.trackchecker_mobile.ui.TC_SetupWizard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start: the application from the manifest, its launcher activity, a screenshot of it */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void launcherOpensTheWizardAndWritesAScreenshot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // RuntimeEnvironment.getApplication returns the application class the manifest names, so
        // this fails if the manifest names another class.
        assertTrue(app instanceof TC_Application);
        assertEquals(100, ((TC_Application) app).servicesData.getVersion());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        TC_SetupWizard wizard = Robolectric.buildActivity(TC_SetupWizard.class, launch).setup().get();
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.wizard_page_start).getVisibility());
        assertEquals("Next", ((Button) wizard.findViewById(R.id.btn_next)).getText().toString());

        View decor = wizard.getWindow().getDecorView();
        // Exact measure specs force the decor view to 720 by 480 whatever the emulated screen is,
        // so it matches the bitmap created below and the draw fills it.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 480);
        Bitmap bitmap = Bitmap.createBitmap(720, 480, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/setup_wizard.png");
        // mkdirs creates target/screenshots when it is missing; FileOutputStream cannot open a
        // file whose parent directory does not exist.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(png.length() > 0);
    }
}
