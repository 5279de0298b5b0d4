/*
 * Launch tests for location permission. Without it, the main screen asks and registers no GPS
 * listener. With it, no request is made and the activity itself listens for GPS updates.
 */
package ch.priravel.geo_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.WindowManager;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsMainScreenThatAsksForLocationOrRegistersForGps() throws Exception {
        // Nothing is granted: speed shows the placeholder, the screen is kept on and fine location
        // is requested.
        MainActivity denied = AppDriver.launch().get();
        assertEquals("- - -", AppDriver.text(denied, R.id.speed_wert));
        assertTrue((denied.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ShadowActivity.PermissionsRequest request = shadowOf(denied).getLastRequestedPermission();
        assertNotNull(request);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        LocationManager locationManager = (LocationManager) denied.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        AppDriver.grantLocation();
        // Granted before a second launch: no request is made and the new activity is among the GPS
        // listeners.
        MainActivity granted = AppDriver.launch().get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(granted));
    }

    /** On a phone, GPS updates without fine location throw a SecurityException. */
    @Test
    public void approximateLocationAloneAsksForPreciseAndDoesNotRegisterForGps() throws Exception {
        // Only coarse location is granted, and that is still not enough to register.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = AppDriver.launch().get();
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);

        // Answers the request as a user choosing approximate location would, denying fine and
        // granting the rest; GPS must still stay unregistered.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++)
            results[i] = request.requestedPermissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)
                    ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
