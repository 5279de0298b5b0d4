/*
 * Robolectric tests of the main screen. Each test starts from a launch with location granted and a
 * fake pressure sensor added. They feed GPS fixes, pressure readings, taps and dialog entries
 * through AppDriver, then read back the texts, colours and layout the activity shows. Reflection
 * is used only to reach the activity's geocoder and worker thread. The last test destroys the
 * activity and launches a new one to check that settings are kept.
 */
package ch.priravel.geo_app;

import static ch.priravel.geo_app.AppDriver.enter;
import static ch.priravel.geo_app.AppDriver.fix;
import static ch.priravel.geo_app.AppDriver.tap;
import static ch.priravel.geo_app.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private SensorManager sensorManager;
    private Sensor pressureSensor;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * The sensor is added and location granted before launch, so both are already present when the
     * activity starts.
     */
    @Before
    public void startWithPressureSensor() throws Exception {
        sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        pressureSensor = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensorManager).addSensor(pressureSensor);
        AppDriver.grantLocation();
        controller = AppDriver.launch();
        activity = controller.get();
    }

    /**
     * Delivers one reading in hPa straight to the sensor's listeners; the main looper is not
     * idled.
     */
    private void pressure(float hpa) {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(pressureSensor, new float[] {hpa}).build());
    }

    /**
     * Reads the text of the latest dialog; the distance dialog uses it to show the current
     * reference point.
     */
    private String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void gpsFixesShowSpeedPositionDistanceAndClimbThenNoGps() throws Exception {
        // 25 m/s × 3.6 = 90 km/h, and 0.01 degrees of longitude at the equator is about 1,113 m
        // from the starting reference point 0,0, shown with a thousands separator.
        fix(0, 0.01, 500, 25f);
        assertEquals("90", text(activity, R.id.speed_wert));
        assertEquals("0.00000", text(activity, R.id.latitude_wert));
        assertEquals("0.01000", text(activity, R.id.longitude_wert));
        assertEquals("500.00", text(activity, R.id.altitude_wert));
        assertEquals("1,113", text(activity, R.id.distance_wert));
        assertEquals("90.0", text(activity, R.id.bearing_wert));
        assertEquals("Climb", text(activity, R.id.gps_equal));

        // This fix is 1.5 m lower, giving Descend and -1.50. The distance doubles to 2,226 m, and
        // 10 m/s × 3.6 = 36 km/h.
        fix(0, 0.02, 498.5, 10f);
        assertEquals("36", text(activity, R.id.speed_wert));
        assertEquals("2,226", text(activity, R.id.distance_wert));
        assertEquals("Descend", text(activity, R.id.gps_equal));
        assertEquals("-1.50", text(activity, R.id.equal_wert));

        // Repeating the same altitude gives Equal.
        fix(0, 0.02, 498.5, 10f);
        assertEquals("Equal", text(activity, R.id.gps_equal));

        // With no further fixes the speed must fall back to No GPS. The loop polls in real time
        // for up to 80 × 100 ms = 8 s and idles the main looper after each sleep, so a pending
        // update can show.
        for (int i = 0; i < 80 && !text(activity, R.id.speed_wert).equals("No GPS"); i++) {
            Thread.sleep(100);
            AppDriver.idle();
        }
        assertEquals("No GPS", text(activity, R.id.speed_wert));
    }

    @Test
    public void geocoderResultsFromTheBackgroundThreadFillPlaceAndAddresses() {
        List<Address> addresses = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "Street " + i);
            address.setLocality("Chur");
            address.setAdminArea("Graubuenden");
            addresses.add(address);
        }
        // Four canned addresses are served by the activity's own geocoder, reached through its
        // field.
        shadowOf((Geocoder) ReflectionHelpers.getField(activity, "gc")).setFromLocation(addresses);
        CBackgroundThread worker = ReflectionHelpers.getField(activity, "cBackgroundThread");

        // Pausing the worker's looper keeps the look-ups from the first two fixes queued, so the
        // address still reads "null".
        shadowOf(worker.getLooper()).pause();
        fix(46.85, 9.53, 600, 0f);
        fix(46.85, 9.53, 600, 0f);
        assertEquals("null", text(activity, R.id.address_wert));

        // Unpausing and draining the worker runs the queued look-ups. The next fix then shows
        // locality/admin area and the first address line.
        shadowOf(worker.getLooper()).unPause();
        shadowOf(worker.getLooper()).idle();
        fix(46.85, 9.53, 600, 0f);
        assertEquals("Chur/Graubuenden", text(activity, R.id.village_wert));
        assertEquals("Street 1", text(activity, R.id.address_wert));

        // Tapping the Address label changes the label to Four addresses, and the next fix lists
        // all four lines joined by newlines. A second tap restores the label.
        tap(activity, R.id.address);
        assertEquals("Four addresses", text(activity, R.id.address));
        fix(46.85, 9.53, 600, 0f);
        assertEquals("Street 1\nStreet 2\nStreet 3\nStreet 4", text(activity, R.id.address_wert));
        tap(activity, R.id.address);
        assertEquals("Address", text(activity, R.id.address));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, both place fields read No internet.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        fix(46.85, 9.53, 600, 0f);
        assertEquals("No internet", text(activity, R.id.village_wert));
        assertEquals("No internet", text(activity, R.id.address_wert));
    }

    @Test
    public void tapsToggleColoursSpeedPositionAndCoordinateFormat() {
        TextView speed = (TextView) activity.findViewById(R.id.speed_wert);
        // Tapping the village text switches to a dark look: black background, grey text and the
        // attribution image for non-white backgrounds. A second tap restores the #D4D4D4
        // background and black text.
        tap(activity, R.id.village_wert);
        assertEquals(Color.BLACK, ((ColorDrawable) activity.findViewById(R.id.scrollview_layout).getBackground()).getColor());
        assertEquals(Color.parseColor("#808080"), ((TextView) activity.findViewById(R.id.latitude_wert)).getCurrentTextColor());
        assertEquals(R.drawable.powered_by_google_on_non_white,
                shadowOf(((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
        tap(activity, R.id.village_wert);
        assertEquals(Color.parseColor("#D4D4D4"), ((ColorDrawable) activity.findViewById(R.id.scrollview_layout).getBackground()).getColor());
        assertEquals(Color.BLACK, ((TextView) activity.findViewById(R.id.latitude_wert)).getCurrentTextColor());

        // Tapping the speed centres it (bias 0.5) at 160 sp; a second tap returns it to bias 0.
        tap(activity, R.id.speed_wert);
        assertEquals(0.5f, ((ConstraintLayout.LayoutParams) speed.getLayoutParams()).horizontalBias, 0f);
        assertEquals(160 * activity.getResources().getDisplayMetrics().scaledDensity, speed.getTextSize(), 0.01f);
        tap(activity, R.id.speed_wert);
        assertEquals(0f, ((ConstraintLayout.LayoutParams) speed.getLayoutParams()).horizontalBias, 0f);

        // Tapping latitude switches coordinates to degrees, minutes and seconds. For 47.5125°,
        // 0.5125 × 60 = 30.75', and 0.75 × 60 = 45.0". Tapping longitude switches back to five
        // decimals.
        tap(activity, R.id.latitude_wert);
        fix(47.5125, 8.25, 400, 0f);
        assertEquals("47° 30' 45.0\"", text(activity, R.id.latitude_wert));
        assertEquals("8° 15' 0.0\"", text(activity, R.id.longitude_wert));
        tap(activity, R.id.longitude_wert);
        fix(47.5125, 8.25, 400, 0f);
        assertEquals("47.51250", text(activity, R.id.latitude_wert));
    }

    @Test
    public void pressureShowsHpaDifferenceAndRelativeAltitudeAsTheDialogsSet() {
        // Before any reference pressure is entered, the difference equals the full reading of
        // 1000.50.
        pressure(1000.5f);
        assertEquals("1000.50", text(activity, R.id.hpa_wert));
        assertEquals("1000.50", text(activity, R.id.diff_wert));
        assertEquals("-9225.7", text(activity, R.id.altitude_relative_diff_wert));

        // With 1000 entered as the reference, the difference is 1000.5 − 1000 = 0.50 hPa, shown as
        // -4.6 m.
        tap(activity, R.id.hpa_wert);
        enter("1000");
        assertEquals("1000.00", text(activity, R.id.last_wert));
        pressure(1000.5f);
        assertEquals("0.50", text(activity, R.id.diff_wert));
        assertEquals("-4.6", text(activity, R.id.altitude_relative_diff_wert));

        // After 10 is entered in the difference dialog, 0.50 hPa gives 0.50 × 10 = 5.0 m with the
        // sign reversed.
        tap(activity, R.id.diff_wert);
        enter("10");
        pressure(1000.5f);
        assertEquals("-5.0", text(activity, R.id.altitude_relative_diff_wert));

        // Entering 400 as the base altitude gives 400 − 5.0 = 395.0.
        tap(activity, R.id.altitude_relative_diff_wert);
        enter("400");
        pressure(1000.5f);
        assertEquals("395.0", text(activity, R.id.altitude_relative_diff_wert));

        // A comma decimal is refused with a toast, and both the stored reference and the
        // difference stay as they were.
        tap(activity, R.id.hpa_wert);
        enter("1,2");
        assertEquals("Wrong entry", ShadowToast.getTextOfLatestToast());
        assertEquals("1000.00", text(activity, R.id.last_wert));
        pressure(1000.5f);
        assertEquals("0.50", text(activity, R.id.diff_wert));
    }

    @Test
    public void distanceDialogSetsTheReferencePoint() {
        // The reference point starts at 0,0, so a fix at longitude 0.02 is 2,226 m away.
        fix(0, 0.02, 100, 0f);
        assertEquals("2,226", text(activity, R.id.distance_wert));

        tap(activity, R.id.distance_wert);
        assertTrue(dialogMessage().contains("0.00000,0.00000"));
        // Entering latitude,longitude as 0,0.01 moves the reference and halves the distance to
        // 1,113 m. The dialog then shows the new point.
        enter("0,0.01");
        fix(0, 0.02, 100, 0f);
        assertEquals("1,113", text(activity, R.id.distance_wert));

        tap(activity, R.id.distance_wert);
        assertTrue(dialogMessage().contains("0.00000,0.01000"));
        // Text that is not two numbers is refused with a toast, and the reference stays at 0,0.01.
        enter("north,east");
        assertEquals("Wrong entry", ShadowToast.getTextOfLatestToast());
        fix(0, 0.02, 100, 0f);
        assertEquals("1,113", text(activity, R.id.distance_wert));
    }

    @Test
    public void privacyPolicyOpensTheBrowser() {
        // Robolectric records the started VIEW intent instead of opening a browser, so its action
        // and address can be checked.
        tap(activity, R.id.privacy_policy);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://geoapp.example/privacy-policy-manual/"), started.getData());
    }

    @Test
    public void settingsSurviveLeavingAndComingBack() throws Exception {
        // Changes every setting through the screen, then runs the activity down to destroy before
        // launching a fresh one.
        tap(activity, R.id.village_wert);
        tap(activity, R.id.latitude_wert);
        tap(activity, R.id.speed_wert);
        tap(activity, R.id.distance_wert);
        enter("0,0.01");
        tap(activity, R.id.hpa_wert);
        enter("1000");
        tap(activity, R.id.diff_wert);
        enter("10");
        tap(activity, R.id.altitude_relative_diff_wert);
        enter("400");
        controller.pause().stop().destroy();

        // The new instance must still show the dark background and centred speed. It must also
        // keep the 1000 reference, show DMS longitude (0.02 × 60 = 1.2', so 1' 12.0"), use the
        // 0,0.01 reference point and give 395.0 m.
        activity = AppDriver.launch().get();
        assertEquals(Color.BLACK, ((ColorDrawable) activity.findViewById(R.id.scrollview_layout).getBackground()).getColor());
        assertEquals(0.5f, ((ConstraintLayout.LayoutParams) activity.findViewById(R.id.speed_wert).getLayoutParams()).horizontalBias, 0f);
        assertEquals("1000.00", text(activity, R.id.last_wert));
        fix(0, 0.02, 100, 0f);
        assertEquals("0° 1' 12.0\"", text(activity, R.id.longitude_wert));
        assertEquals("1,113", text(activity, R.id.distance_wert));
        pressure(1000.5f);
        assertEquals("395.0", text(activity, R.id.altitude_relative_diff_wert));
    }
}
