package launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program under Robolectric as a user would: launches the launcher activity of the merged manifest,
 * prints the texts on the screen and writes a screenshot to target/screenshot.png.
 * Run with: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            System.out.println("The launcher activity is not built yet: the manifest declares no MAIN/LAUNCHER activity.");
            return;
        }
        // the system binds the player service for the player screens' media browser, as on a device
        android.app.Service player = Robolectric.buildService(com.valreVel.cloudPlayer.AudioPlayerService.class).create().get();
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(context, com.valreVel.cloudPlayer.AudioPlayerService.class),
                player.onBind(new Intent("android.media.browse.MediaBrowserService")));
        Activity activity = open(launch);
        // the launcher hands over to the screen it opens (the onboarding on the first start, then the start screen);
        // requests without a component (the permission request) are no screen
        Intent next = launch;
        while (activity.isFinishing() && next != null) {
            while ((next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() == null);
            if (next != null) activity = open(next);
        }
        Class<? extends Activity> type = activity.getClass();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + type.getSimpleName() + ":");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshot.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
        // the app's session connection is process-wide: a later test connects afresh
        java.lang.reflect.Field instance = com.valreVel.cloudPlayer.MediaSessionConnection.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // a run starts with no settings: the first start ends on the onboarding
        org.junit.Assert.assertEquals(com.valreVel.cloudPlayer.FirstLaunchActivity.class, type);
    }

    /** Opens a screen as the system does: an activity that finishes in onCreate is not started or resumed. */
    private static Activity open(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        if (controller.get().isFinishing()) controller.destroy();
        else controller.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
