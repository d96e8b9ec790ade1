/*
 * Runs one path with no assertions: the server comes up first and stays up to the end, the
 * activity reaches a resumed, visible state, and only then is its window walked by print and
 * drawn, since both need a laid-out view tree.
 */
package com.sytario.sai.crmworld;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import crmstub.CrmServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the CRM stand-in and the app's launcher activity as Android would, prints its screen and writes target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        // The port comes from the crm.port system property, else 8099; the data path is relative
        // to the working directory, and the constructor already starts serving.
        CrmServer crm = new CrmServer(Integer.getInteger("crm.port", 8099), "stubs/crmstub/crm-data.json");
        System.out.println("CRM stand-in at " + crm.url() + " (type it as the CRM URL in the settings)");
        // Finds the entry point as the system launcher would, by the MAIN/LAUNCHER filter within
        // this package; get(0) throws if none is declared and takes the first if several are.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, main).setup().visible().get();
        View screen = activity.getWindow().getDecorView();
        System.out.println("Started " + type.getName() + ", title: " + activity.getTitle());
        print(screen);
        // createBitmap rejects a zero width or height, so the window must be laid out by now;
        // NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
        crm.stop();
    }

    /**
     * Goes depth-first in child order; a view that isn't VISIBLE is skipped along with its
     * subtree, and any TextView subclass, Buttons included, is printed with a fixed indent rather
     * than one by depth.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            System.out.println("  " + view.getClass().getSimpleName() + (view.isEnabled() ? "" : " (disabled)")
                    + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
