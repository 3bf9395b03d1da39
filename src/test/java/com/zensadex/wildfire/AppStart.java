package com.zensadex.wildfire;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;


import static org.robolectric.Shadows.shadowOf;

/**
 * The start. Robolectric is the app's host here: it creates {@link App} from the manifest (as {@link TestApp}, which
 * first starts the server stand-ins in stubs/servers); this class launches the launcher activity as the system would, lets the main looper run, follows each
 * activity that is started next, and prints what a person would see.
 * Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** The request code each launched activity was started for, in launch order after the first. */
    static final List<Integer> requestCodes = new ArrayList<>();

    /** Launches the app and each activity started after it, as the system would; returns them in order. */
    static List<Activity> launch() {
        requestCodes.clear();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        List<Activity> started = new ArrayList<>();
        for (int i = 0; intent != null && i < 5; i++) {
            Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            started.add(activity);
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            intent = next == null ? null : next.intent;
            if (next != null) {
                requestCodes.add(next.requestCode);
                System.out.println(activity.getClass().getSimpleName() + " starts " + intent.getComponent().getShortClassName()
                        + (next.requestCode >= 0 ? " for request " + next.requestCode : ""));
            }
        }
        return started;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void start() {
        List<Activity> started = launch();
        Activity activity = started.get(started.size() - 1);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        printTexts(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView(), "  ");
        }
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
