/*
 * Test helper that plays the user and the device for Robolectric tests. Tests call grantLocation
 * before launch, then feed GPS fixes, taps, presses and dialog entries. Each of these ends by
 * idling the main looper, so the activity's posted work has run before the test reads a view's
 * text.
 */
package ch.priravel.geo_app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** Drives the app as a user and the phone would: the launcher, GPS fixes, taps and dialogs. */
final class AppDriver {

    private AppDriver() {
    }

    static void grantLocation() {
        // Grants both fine and coarse location, so an activity launched afterwards already holds
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The manifest's MAIN/LAUNCHER intent, resolved and started up to onResume. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the launcher intent from the package manager, so the test starts whatever
        // activity the manifest declares; Class.forName throws if that name has no class.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> start =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so it is ready for input
        // when this returns.
        return (ActivityController<MainActivity>) Robolectric.buildActivity(start, intent).setup();
    }

    /** One GPS fix, a second after the one before, delivered to the registered listeners. */
    static void fix(double latitude, double longitude, double altitude, float metresPerSecond) {
        // Moves the shadow clock forward before the fix is stamped, so two calls in a row differ
        // by exactly 1000 ms in both wall time and elapsed realtime.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setSpeed(metresPerSecond);
        // The bearing is always 90 degrees, which is why tests read "90.0" for it.
        location.setBearing(90f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // The fix goes to the listeners registered with the shadow manager; idling afterwards runs
        // whatever they posted to the main looper.
        shadowOf(manager).simulateLocation(location);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Presses the button (or other view) that shows this text. */
    static void press(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText collects every view whose text contains the label, ignoring case; only
        // the first one found is clicked.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    /** Types into the open dialog's field and presses its OK button. */
    static void enter(String text) {
        // Takes the most recent dialog, which must be a support AlertDialog for the cast to hold,
        // fills its first EditText and submits with the positive button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search of the view tree that returns the first EditText met, or null when the
     * tree has none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
