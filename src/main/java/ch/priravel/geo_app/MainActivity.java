/*
 * Shows a live location dashboard: GPS position, speed, altitude and addresses found by reverse
 * geocoding, plus barometric pressure. From these it derives a relative height, the distance and
 * bearing to a stored reference point, a climb/descend indicator and a coloured speed warning with
 * optional speech. Location fixes arrive in onLocationChanged and pressure readings in
 * onSensorChanged, and both write shared volatile fields and the textView array. Geocoder lookups
 * run on CBackgroundThread's handler, and a watchdog thread reports a lost GPS signal. onResume
 * restores the saved settings, registers both listeners and may start a spoken-time loop; onPause
 * saves the settings and unregisters them again, so the two must stay paired.
 */
package ch.priravel.geo_app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The activity is its own LocationListener, SensorEventListener and TextToSpeech init listener, so
 * the location, sensor and speech-engine callbacks below all run on this instance.
 */
public class MainActivity extends AppCompatActivity implements LocationListener, SensorEventListener, TextToSpeech.OnInitListener {

    /**
     * COLOR_BLACK is both the dark-theme background and the light-theme text colour;
     * COLOR_WERT_NACHT is the value text colour in the dark theme.
     */
    private final String COLOR_BLACK = "#000000", COLOR_WERT_NACHT = "#808080";
    private final String COLOR_HINTERGRUND = "#D4D4D4";

    /**
     * Slots by index: 0 locality/admin area, 1 speed, 2 latitude, 3 longitude, 4 altitude, 5
     * address, 6 hPa, 7 relative altitude, 8 reference hPa, 9 hPa difference, 10 distance, 11
     * bearing, 12 altitude step. farbe_Umschalten recolours all 13 slots.
     */
    private TextView[] textView = new TextView[13];
    private TextView textView_gps_equal;

    private CBackgroundThread cBackgroundThread;

    private ImageView imageView;

    private ScrollView scrollview_layout = null;
    private ConstraintLayout constraint_layout = null;
    private ViewGroup.MarginLayoutParams marginLayoutParams;
    private int i_leftMargin;
    /**
     * The value 10 means no watchdog is running. Values from 0 up to 3 count the seconds since the
     * last fix.
     */
    private final AtomicInteger i_gps = new AtomicInteger(10);  //wird mit 10 initialisiert und im Timer-Thread auf 0 gesetzt
    /**
     * on_off_farbe true means the light theme, on_off_speed true means the small speed value at
     * its normal position, and _1_mal_address true means only one address line is shown.
     */
    private volatile boolean on_off_farbe = true, on_off_speed = true, _1_mal_address = true;
    /**
     * decimal_oder_min_sec true shows decimal degrees. permisson turns false after a denied
     * request, which stops onResume from asking again.
     */
    private volatile boolean decimal_oder_min_sec = true, permisson = true, bol_isNetworkConnected = false;

    private LocationManager locationManager = null;
    private Geocoder gc = null;
    /**
     * Written by the background geocoding task and read on the UI thread; volatile so the UI
     * thread sees the latest list reference.
     */
    private volatile List<Address> listOfAddress = null;

    //Kompass
    private volatile float reference_point_bearing;

    // Sensoren
    private SensorManager sensorManager = null;
    private Sensor sensor_pressure = null;

    // Rechnung
    private DecimalFormat df2 = new DecimalFormat("#0.00");
    private DecimalFormat df5 = new DecimalFormat("#0.00000");
    private DecimalFormat df_sec = new DecimalFormat("#0.0");
    private DecimalFormat df_dist = new DecimalFormat("#,##0");

    private StringBuilder last_wert_Str = new StringBuilder();
    private StringBuilder diff_wert_Str = new StringBuilder();

    /**
     * d_last_wert is the user-set reference pressure, and d_diff is the current reading minus that
     * reference.
     */
    private volatile double d_hpa_wert = 0.0, d_last_wert = 0.0, d_diff = 0.0;
    private volatile double d_latitude = 0.0, d_longitude = 0.0;
    /**
     * d_altitude_for_equal keeps the altitude of the previous fix, so climb_or_descend can measure
     * the step between fixes.
     */
    private volatile double d_altitude = 0.0, d_altitude_for_equal = 0;

    //Koeffizient für Höhenangabe
    private volatile double d_diff_factor_to_altitude = 9.2211;

    /**
     * Offset added to the pressure-derived relative altitude in onSensorChanged.
     */
    private volatile double d_set_altitude = 0.0;

    //für Abstands- und Bearing-Messung
    private volatile Location location_distance = new Location(LocationManager.GPS_PROVIDER);

    //Messung
    private TextToSpeech textToSpeech = null;
    /**
     * checked_checkbox enables spoken speed warnings and checked_checkbox2 enables the spoken
     * time. Both are read from the "geo_app" preferences.
     */
    private boolean checked_checkbox = false, checked_checkbox2 = false;

    /**
     * Stop flag polled by the spoken-time loop started in onResume.
     */
    private volatile boolean sprachausgabe_zeit_abbrechen = false;

    /**
     * Binds the views, gets the sensor and location services, and starts the background thread
     * used for geocoding. A TextToSpeech engine is created only when one of the two speech options
     * is stored as on. Listener registration is left to onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Textview
        textView[0] = (TextView) findViewById(R.id.village_wert);
        textView[1] = (TextView) findViewById(R.id.speed_wert);
        textView[2] = (TextView) findViewById(R.id.latitude_wert);
        textView[3] = (TextView) findViewById(R.id.longitude_wert);
        textView[4] = (TextView) findViewById(R.id.altitude_wert);
        textView[5] = (TextView) findViewById(R.id.address_wert);
        textView[6] = (TextView) findViewById(R.id.hpa_wert);
        textView[7] = (TextView) findViewById(R.id.altitude_relative_diff_wert);
        textView[8] = (TextView) findViewById(R.id.last_wert);
        textView[9] = (TextView) findViewById(R.id.diff_wert);
        textView[10] = (TextView) findViewById(R.id.distance_wert);
        textView[11] = (TextView) findViewById(R.id.bearing_wert);
        textView[12] = (TextView) findViewById(R.id.equal_wert);

        textView_gps_equal = (TextView) findViewById(R.id.gps_equal);

        //Layout
        scrollview_layout = (ScrollView) findViewById(R.id.scrollview_layout);
        constraint_layout = (ConstraintLayout) findViewById(R.id.constraint_layout);

        //Google Bild
        imageView = (ImageView) findViewById(R.id.imageView);

        // Sensor-Manager initialisieren
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // falls pressure-Sensor im Handy ist, wird er hier initialisiert
        sensor_pressure = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

        // locationManger intialisieren
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Geocoder initialisieren
        gc = new Geocoder(this);

        //start Thread
        cBackgroundThread = new CBackgroundThread();
        // Must run before the first location fix, because onLocationChanged posts work to this
        // thread's handler. onDestroy quits it.
        cBackgroundThread.start();


        //Messung
        SharedPreferences sharedPreferences = getSharedPreferences("geo_app", Context.MODE_PRIVATE);

        checked_checkbox = sharedPreferences.getBoolean("checked_checkbox", false);
        checked_checkbox2 = sharedPreferences.getBoolean("checked_checkbox2", false);

        // onResume and zeitSprechen repeat this creation, and the null checks keep a single
        // engine.
        if (checked_checkbox == true || checked_checkbox2 == true) {
            if (textToSpeech == null)
                textToSpeech = new TextToSpeech(this, this);
        }
    }

    /**
     * Toggles between the light and dark theme. get_SharedPref also calls this with a throwaway
     * View, which works because the view argument is never read.
     */
    public void onclick_village(View view) {
        if (on_off_farbe == true) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorGeoAppBackgroundDark)); // bei API 21 ist das Horizontale die Navigationsleiste für Home
            }
            farbe_Umschalten(COLOR_BLACK, COLOR_WERT_NACHT);

            on_off_farbe = false;

            // Re-run so the climb/descend badge picks a background that matches the new theme. It
            // is called before the step value is reset to "0.00".
            climb_or_descend();
            textView[12].setText("0.00");

            //Google Bild
            imageView.setImageResource(R.drawable.powered_by_google_on_non_white);
            imageView.setAlpha(0.5f);
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorGeoAppBackgroundLight));
            }
            farbe_Umschalten(COLOR_HINTERGRUND, COLOR_BLACK);

            on_off_farbe = true;

            climb_or_descend();
            textView[12].setText("0.00");

            //Google Bild
            imageView.setImageResource(R.drawable.powered_by_google_on_white);
            imageView.setAlpha(1f);
        }
    }

    /**
     * The first colour goes to both layout backgrounds and the second to every value text, the
     * speed included, until speedLimiter_funk or normaleFarbe recolours it.
     */
    private void farbe_Umschalten (String scrollview_color, String altitude_diff_color)
    {
        scrollview_layout.setBackgroundColor(Color.parseColor(scrollview_color));
        constraint_layout.setBackgroundColor(Color.parseColor(scrollview_color));
        for (int i = 0; i < textView.length; i++) {
            textView[i].setTextColor(Color.parseColor(altitude_diff_color));
        }
    }

    /**
     * Toggles between a 160sp speed value centred on screen and a 24sp value at its normal
     * position, animated over one second.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void onclick_speed(View view) {
        if (on_off_speed == true) {
            textView[1].setTextSize(160);
            speed_mittig(true);
            on_off_speed = false;
        }
        else {
            textView[1].setTextSize(24);
            speed_normal(true);
            on_off_speed = true;
        }
    }

    /**
     * Only flips the coordinate format flag. The new format appears with the next location fix.
     * onclick_longitude does the same, so either field toggles both.
     */
    public void onclick_latitude(View view) {
        if (decimal_oder_min_sec == true)
            decimal_oder_min_sec = false;
        else
            decimal_oder_min_sec = true;
    }

    public void onclick_longitude(View view) {
        if (decimal_oder_min_sec == true)
            decimal_oder_min_sec = false;
        else
            decimal_oder_min_sec = true;
    }

    /**
     * Swaps the label between the one-address and four-address text. The address field itself
     * follows on the next fix.
     */
    public void onclick_address(View view) {
        if (_1_mal_address == true) {
            ((TextView) view).setText(R.string.four_addresses);
            _1_mal_address = false;
        }
        else {
            ((TextView) view).setText(R.string.address);
            _1_mal_address = true;
        }
    }

    public void onclick_hpa(View view) {
        open_Dialog_hPa();
    }

    public void onclick_diff(View view) {
        open_Dialog_Diff();
    }

    public void onclick_altitude_relative_diff(View view) {
        open_Dialog_altitude_relative_diff();
    }


    public void onclick_distance(View view) {
        open_Dialog_distance();
    }

    /**
     * Opens the privacy policy page in a browser through an ACTION_VIEW intent.
     */
    public void onclick_privacy_policy(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://geoapp.example/privacy-policy-manual/"));
        startActivity(browserIntent);
    }


    /**
     * Runs on each return to the foreground. It loads the saved state first, because
     * get_SharedPref replays the theme toggle and the later layout steps depend on on_off_speed.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void onResume() {
        super.onResume();

        // Placeholder until the next fix. speedLimiter_funk cannot parse it and falls back to the
        // normal colour.
        textView[1].setText("- - -");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //wi bleibt an ...

        //gespeicherte Dialogboxenwerte, die zum beenden in put gespeichert wurden
        //wird bei onResume noch vor on Click aufgerufen. Dadurch wird Geschw. in Farbe schwarz dargestellt!!!
        get_SharedPref();

        sensorManager.registerListener(this, sensor_pressure, SensorManager.SENSOR_DELAY_NORMAL);

        //Für GPS
        if (permisson == true)
            berechtigung_pruefen_und_registrieren();

        //für onClick Speedfunktion in Meter
        marginLayoutParams = (ViewGroup.MarginLayoutParams) findViewById(R.id.speed).getLayoutParams();
        // The left margin of the speed label (R.id.speed) is stored, so speed_normal can give the
        // speed value the same indent.
        i_leftMargin = marginLayoutParams.leftMargin;

        // From here on, marginLayoutParams refers to the speed value's own params, which
        // speed_mittig and speed_normal change. It has to be set before the calls below.
        marginLayoutParams = (ViewGroup.MarginLayoutParams) textView[1].getLayoutParams();

        //Funktion für Position Speed aufrufen abhängig on_off_speed
        if (on_off_speed == false) {
            textView[1].setTextSize(160);
            speed_mittig(false);
        }
        else {
            textView[1].setTextSize(24);
            speed_normal(false);
        }

        // In the centred mode a second zero-margin pass is queued through margin_korrektur, so it
        // runs after the work of this onResume.
        if (on_off_speed == false)
            margin_korrektur();

        //Messung
        SharedPreferences sharedPreferences = getSharedPreferences("geo_app", Context.MODE_PRIVATE);

        checked_checkbox = sharedPreferences.getBoolean("checked_checkbox", false);
        checked_checkbox2 = sharedPreferences.getBoolean("checked_checkbox2", false);

        if (checked_checkbox == true || checked_checkbox2 == true) {
            if (textToSpeech == null)
                textToSpeech = new TextToSpeech(this, this);
        }

        sprachausgabe_zeit_abbrechen = false;     //# True wird in onPause() gesetzt
        // The worker loops once per second until onPause sets the flag or a later onResume counts
        // a new loop; zeitSprechen speaks only when the minute text changes.
        final int zeit_schleife = ++zeit_schleifen;
        // The loop speaks once before its first check, so turning the option on gives an
        // announcement right after resume unless the minute equals vergleich.
        if (checked_checkbox2 == true)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    do {
                        zeitSprechen(simpleDateFormat.format(new Date()));
                        SystemClock.sleep(1000);
                    } while (sprachausgabe_zeit_abbrechen == false && zeit_schleife == zeit_schleifen);
                }
            }).start();
        // When the option is off, this sets the flag to true, so a loop still running from an
        // earlier resume stops at its next check.
        sprachausgabe_zeit_abbrechen = !checked_checkbox2; //wird auf True gesetzt an anderem Ort, wenn checkbox2 auf False gestellt wird
    }


    // für Zeit Sprachausgabe
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
    /**
     * The last spoken "HH:mm" text. It is kept across loops, so a resume within the same minute
     * does not repeat it.
     */
    private volatile String vergleich = "";
    /**
     * Generation counter. Each onResume increments it and each loop compares its own copy against
     * it.
     */
    private volatile int zeit_schleifen = 0;

    /**
     * Called about once per second from the worker thread and speaks only when the minute text
     * changes. Example: "14:05" is spoken once, the following calls with "14:05" do nothing, and
     * "14:06" is queued with QUEUE_ADD.
     */
    private void zeitSprechen(String zeit) {
        if (textToSpeech == null)
            textToSpeech = new TextToSpeech(this, this);

        if (!zeit.equals(vergleich)) {          //bei gleicher Zeit gibt es keine Muhe
            if (textToSpeech != null) {
                textToSpeech.speak(zeit, TextToSpeech.QUEUE_ADD, null);
            }
            vergleich = zeit;
        }
    }



    /**
     * Releases the speech engine and stops the geocoding thread. Both were created in onCreate or
     * on first use.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (textToSpeech != null)
            textToSpeech.shutdown();
        cBackgroundThread.quit();
    }

    /**
     * Mirrors onResume: the screen may turn off, the settings are saved, both listeners are
     * removed and the time loop is told to stop.
     */
    @Override
    protected void onPause() {
        super.onPause();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //für Beendigung
        put_SharedPref();

        locationManager.removeUpdates(this);

        sensorManager.unregisterListener(this);

        sprachausgabe_zeit_abbrechen = true;
    }


    //Iniitialer Wert erhalten oder Werte ändern werden in dieser Methode geholt
    @Override
    public void onLocationChanged(final Location location) {

        //bei i_gps == 10 wird Timer_GPS gestartet
        timer_GPS_start_and_nullen();

        // Each fix resets the GPS watchdog first and then stores the coordinates that
        // climb_or_descend, the dialogs and location_distance_set read.
        d_latitude = location.getLatitude();
        d_longitude = location.getLongitude();
        d_altitude = location.getAltitude();

        //wenn internet connection vorhanden
        bol_isNetworkConnected = isNetworkConnected();
        // The lookup asks for at most 4 addresses. It runs on the background thread because
        // Geocoder.getFromLocation blocks, and an IOException clears the list.
        if (bol_isNetworkConnected) {      //prüft mehrmals, ob internet vorhanden
            cBackgroundThread.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listOfAddress = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 4);
                    }
                    catch (IOException e) {
                        listOfAddress = null;
                    }
                }
            });
        }
        else {
            textView[0].setText(R.string.no_internet);
            textView[5].setText(R.string.no_internet);
        }

        AddressStrings.str_append_null();     // Solange kein Internet für Geocoder, muess str appendet werden, sonst StringIndexOutOfBoundsException
        // The lookup posted above usually has not finished yet, so this block normally uses the
        // list from an earlier fix. Null means no result yet or a failed lookup.
        if (listOfAddress != null) {
            AddressStrings.deleteStr();
            // With fewer than four results, get throws at the first missing index. Lines already
            // appended stay and the rest are skipped; two results, for example, fill only address1
            // and address2.
            try {
                AddressStrings.address1_str.append(listOfAddress.get(0).getAddressLine(0));
                AddressStrings.address2_str.append(listOfAddress.get(1).getAddressLine(0));
                AddressStrings.address3_str.append(listOfAddress.get(2).getAddressLine(0));
                AddressStrings.address4_str.append(listOfAddress.get(3).getAddressLine(0));
            }
            catch (Exception e) {
                Log.d("&&&&296&&&&", "onLocationChanged: Fehler bei listOfAdress.get(0 bis 3)");
            }

            try {
                // StringBuilder.append(String) adds the text "null" when locality or admin area is
                // null.
                AddressStrings.locality_str.append(listOfAddress.get(0).getLocality());                //Oft null
                AddressStrings.adminArea_str.append(listOfAddress.get(0).getAdminArea());              //Oft null
            }
            catch (Exception e) {
                Log.d("&&&&302&&&&", "onLocationChanged: Fehler bei listOfAdress.get(0).getLocality() oder .getAdminArea()");
            }
        }

        if (isNetworkConnected() == true) {
            textView[0].setText(AddressStrings.locality_str + "/" + AddressStrings.adminArea_str);
        }

        // getSpeed is in metres per second, and 3.6 converts it to km/h, truncated by the int
        // cast. Example: 13.9 m/s gives 50.04, shown as "50". speedLimiter_funk later parses this
        // text.
        double geschwi = location.getSpeed();
        geschwi = geschwi * 3.6;
        textView[1].setText(String.valueOf((int) geschwi));


        // kommaWeg turns a locale comma into a dot. The degrees, minutes and seconds form goes
        // through gps_Decimal_to_min_and_sec instead.
        if (decimal_oder_min_sec == true) {
            textView[2].setText(kommaWeg(df5.format(d_latitude)));
            textView[3].setText(kommaWeg(df5.format(d_longitude)));
        }
        else {
            textView[2].setText(gps_Decimal_to_min_and_sec(d_latitude));
            textView[3].setText(gps_Decimal_to_min_and_sec(d_longitude));
        }

        textView[4].setText(kommaWeg(df2.format(d_altitude)));

        if (_1_mal_address == true) {
            if (isNetworkConnected() == true)
                textView[5].setText(AddressStrings.address1_str);   //# nur bei internet Verbindung beenden
        }
        else {
            if (isNetworkConnected() == true)
                textView[5].setText(AddressStrings.address1_str + "\n" + AddressStrings.address2_str + "\n" + AddressStrings.address3_str + "\n" + AddressStrings.address4_str);
        }


        //für Zeit und Distance und Bearing
        textView[10].setText(punktWeg(df_dist.format(location.distanceTo(location_distance))));

        //Kompass
        reference_point_bearing = reference_point_bearing_minus_weg(location.bearingTo(location_distance));
        // Shows the direction of travel reported by the fix. The bearing to the reference point
        // computed just above appears only in the distance dialog, and the distance above is in
        // metres, formatted with grouping by df_dist and punktWeg.
        textView[11].setText(kommaWeg(df_sec.format(location.getBearing())));

        //für Höhe Differenz - wird hier geholt weil Erfassung Untergrund GPS Signal
        climb_or_descend();

        AddressStrings.deleteStr();  //Brauche diese gespeicherten Werte nicht mehr muss

        //für Messung
        speedLimiter_funk();
    }


    /**
     * TYPE_PRESSURE delivers hPa in values[0]. Each reading refreshes the pressure, its difference
     * to the reference and the derived relative altitude.
     */
    @Override
    public void onSensorChanged(SensorEvent e) {

        d_hpa_wert = e.values[0];

        // hier 2 Stelen mit Komma, um später Stellen nachzuziehen
        textView[6].setText(kommaWeg(df2.format(d_hpa_wert)));

        // Example: a reading of 950.50 with a reference of 951.00 gives -0.50. Then -0.50 × 9.2211
        // × -1 + 0.0 = 4.61, shown as "4.6", so falling pressure gives a positive value.
        d_diff = d_hpa_wert - d_last_wert;

        // hier 2 Stelen mit Komma, weil ich eine hPa Wert meine
        textView[9].setText(kommaWeg(df2.format(d_diff)));

        // hier 1 Stelen mit Komma, weil ich eine cm Wert meine
        textView[7].setText(kommaWeg(df_sec.format((d_diff * d_diff_factor_to_altitude * (-1)) + d_set_altitude)));
    }


    // Permission prüfen, ob erteilt wurde
    private void berechtigung_pruefen_und_registrieren() {

        // PERMISSION_DENIED = Zugriff verweigert... oder Permission fehlt
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Permission wenn nötig anfordern
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.INTERNET}, 1);
        }
        else {
            // registrieren des 'locationManagers', wenn Permission für Standort schon erteilt.
            registrieren_LocationManager();
        }
    }


    //z. B. wenn Button gedrückt an den Permission-Manager des Handys
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the requestPermissions call in berechtigung_pruefen_und_registrieren.
        switch (requestCode) {
            case 1:
                // GPS updates need the fine permission, the second entry of the request.
                if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                    // registrieren des LocationManges, wenn Permission am Handy änderes.
                    registrieren_LocationManager();

                }
                else {
                    // A refusal stops onResume from requesting again for the lifetime of this
                    // instance.
                    permisson = false;
                }
                return;
        }
    }

    // locationManager registrieren
    @SuppressLint("MissingPermission")   //funkt nicht,  trotzdem, da sieht man wenigstens was los ist
    public void registrieren_LocationManager() {
        // GPS updates at most every 1000 ms with no minimum distance, so a fix can arrive even
        // when standing still.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }


    /**
     * Splits decimal degrees with nurNachkommastellen. Example: 47.37654 → fraction 0.37654 × 60 =
     * 22.5924 → 22 minutes; 0.5924 × 60 = 35.544 → "35.5", giving 47° 22' 35.5". Negative input
     * keeps the sign in every part: -8.5 gives -8° -30' 0.0".
     */
    private String gps_Decimal_to_min_and_sec(double d_gps) {

        String str_ganze_stellen;

        double d_minuten, d_sekunden;
        String str_minuten, str_sekunden;

        d_minuten = nurNachkommastellen(d_gps);
        d_minuten = d_minuten * 60;
        str_ganze_stellen = String.valueOf((int) d_gps);

        d_sekunden = nurNachkommastellen(d_minuten);
        d_sekunden = d_sekunden * 60;

        str_minuten = String.valueOf((int) d_minuten);
        str_sekunden = df_sec.format(d_sekunden);

        return str_ganze_stellen + "° " + str_minuten + "' " + str_sekunden + "\"";
    }

    /**
     * The int cast truncates toward zero, so the sign is kept: -8.25 gives -0.25.
     */
    private double nurNachkommastellen(double p_param) {
        return p_param -((int) p_param);
    }



    /**
     * Shows the current reference point and the bearing to it. On OK the "lat,lon" text is parsed
     * by location_distance_set.
     */
    private void open_Dialog_distance() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.distance);
        builder.setMessage(
                getString(R.string.current_reference_point) +
                kommaWeg(df5.format(location_distance.getLatitude())) + "," +
                kommaWeg(df5.format(location_distance.getLongitude())) + "\n" + "\n" +
                getString(R.string.bearing_to_reference_point) + " " +
                kommaWeg(df_sec.format(reference_point_bearing)) + "\n" + "\n" + "\n" +
                getString(R.string.this_location_below));

         //Text Field
        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // Prefilled with the current position, so pressing OK directly makes the current position
        // the reference point.
        editText.setText(kommaWeg(df5.format(d_latitude)) + "," + kommaWeg(df5.format(d_longitude)));
        builder.setView(editText);

        builder.setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        location_distance_set(editText.getText().toString());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }


    /**
     * Sets the reference pressure d_last_wert. It is prefilled with the current reading, so
     * pressing OK directly sets the difference to zero. Text that does not parse leaves the
     * reference unchanged and shows a Toast.
     */
    private void open_Dialog_hPa() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.hpa);
        builder.setMessage(R.string.this_value_for_last);

         //Text Field
        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setText(kommaWeg(df2.format(d_hpa_wert)));
        builder.setView(editText);

        builder.setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            d_last_wert = Double.parseDouble(editText.getText().toString());
                            textView[8].setText(df2.format(d_last_wert));
                        }
                        catch (Exception e) {
                            Toast.makeText(MainActivity.this, R.string.wrong_entry, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Edits the multiplier that onSensorChanged applies to the hPa difference. The new value takes
     * effect with the next sensor event.
     */
    private void open_Dialog_Diff() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.diff_factor_to_altitude);
        builder.setMessage(R.string.multiplicator_factor_to_the);

         //Text Field
        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setText(kommaWeg(kommaWeg(df5.format(d_diff_factor_to_altitude))));
        builder.setView(editText);

        builder.setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            d_diff_factor_to_altitude = Double.parseDouble(editText.getText().toString());
                        }
                        catch (Exception e) {
                            Toast.makeText(MainActivity.this, R.string.wrong_entry, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Edits d_set_altitude, the offset added to the pressure-derived altitude.
     */
    private void open_Dialog_altitude_relative_diff() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.altitude);
        builder.setMessage(R.string.displayed_height_when);

         //Text Field
        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);       //einzig verfügbare Eingabefeld im Dialog!!
        editText.setText(kommaWeg(df_sec.format(d_set_altitude)));
        builder.setView(editText);

        builder.setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            d_set_altitude = Double.parseDouble(editText.getText().toString());
                        }
                        catch (Exception e) {
                            Toast.makeText(MainActivity.this, R.string.wrong_entry, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }



    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Writes to the activity's own preferences file, not to "geo_app". Doubles are stored as
     * String.valueOf text, which always uses a dot, so Double.parseDouble reads them back the same
     * way in any locale.
     */
    public void put_SharedPref() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor_sharedPref = sharedPreferences.edit();

        editor_sharedPref.putBoolean("on_off_farbe", on_off_farbe);
        editor_sharedPref.putBoolean("decimal_oder_min_sec", decimal_oder_min_sec);
        editor_sharedPref.putBoolean("on_off_speed", on_off_speed);
        String str = String.valueOf(location_distance.getLatitude()) +  "," + String.valueOf(location_distance.getLongitude());
        editor_sharedPref.putString("location_distance", str);
        editor_sharedPref.putString("d_last_wert", String.valueOf(d_last_wert));
        editor_sharedPref.putString("d_diff_factor_to_altitude", String.valueOf(d_diff_factor_to_altitude));
        editor_sharedPref.putString("d_set_altitude", String.valueOf(d_set_altitude));

        editor_sharedPref.apply();
    }


    /**
     * Reads speedMax from "geo_app" and everything else from the activity's own file that
     * put_SharedPref writes.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void get_SharedPref() {
        //Messung
        SharedPreferences sharedPreferences = getSharedPreferences("geo_app", Context.MODE_PRIVATE);
        speedMax = sharedPreferences.getInt("speedMax", 100);

        SharedPreferences sharedPreferencesText = getPreferences(MODE_PRIVATE);
        // The stored flag is inverted here because onclick_village flips it back while applying
        // that theme. A missing key therefore ends in the light theme.
        on_off_farbe = !sharedPreferencesText.getBoolean("on_off_farbe", true);  // true, da später gleich noch on dadurch
        onclick_village(new View(this));

        decimal_oder_min_sec = !sharedPreferencesText.getBoolean("decimal_oder_min_sec", true);
        on_off_speed = sharedPreferencesText.getBoolean("on_off_speed", true);

        // Same inversion trick: onclick_latitude flips the inverted value back to the stored one.
        onclick_latitude(new View(this));

        String str = sharedPreferencesText.getString("location_distance", "0.0,0.0");
        location_distance_set(str);
        // Not guarded by a try block; it relies on the text written by put_SharedPref or on the
        // "0.0" default.
        d_last_wert = Double.parseDouble(sharedPreferencesText.getString("d_last_wert", "0.0"));
        textView[8].setText(kommaWeg(df2.format(d_last_wert)));
        d_diff_factor_to_altitude = Double.parseDouble(sharedPreferencesText.getString("d_diff_factor_to_altitude", "9.2211"));
        d_set_altitude = Double.parseDouble(sharedPreferencesText.getString("d_set_altitude", "0.0"));

    }


    /**
     * Expects "latitude,longitude" with dots as decimal separators. Input without a comma sets the
     * latitude, then fails on the missing second part, and shows the Toast with the latitude
     * already changed.
     */
    public void location_distance_set(String koordinaten) {
        String[] split_koordinaten = koordinaten.split(",");

        try {
            location_distance.setLatitude(Double.parseDouble(split_koordinaten[0]));
            location_distance.setLongitude(Double.parseDouble(split_koordinaten[1]));
            // The reference point takes the current altitude, so distanceTo and bearingTo compare
            // points at the same height.
            location_distance.setAltitude(d_altitude);
        }
        catch (Exception e) {
            Toast.makeText(this, R.string.wrong_entry, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A horizontal bias of 0.5 centres the speed value. The margin is cleared so the stored left
     * indent does not push it off centre.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void speed_mittig(boolean animate) {

        ConstraintSet constraint_speed_set = new ConstraintSet();
        ConstraintLayout layout = (ConstraintLayout) findViewById(R.id.constraint_layout);

        // Cloning copies the layout's current constraints, so applyTo changes only the bias.
        constraint_speed_set.clone(layout);

        constraint_speed_set.setHorizontalBias(textView[1].getId(), 0.5f);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            if (animate == true) TransitionManager.beginDelayedTransition(layout, new ChangeBounds().setDuration(1000));

        constraint_speed_set.applyTo(layout);

        // Depends on onResume having pointed marginLayoutParams at the speed value's params.
        marginLayoutParams.setMargins(0,0,0,0);
        textView[1].requestLayout();             //request wird benötigt, da ansonsten die Margins nicht zum tragen kommen
    }

    /**
     * A bias of 0 puts the speed value at the left again, and the label's left margin read in
     * onResume is restored.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void speed_normal(boolean animate) {

        ConstraintSet constraint_speed_set = new ConstraintSet();
        ConstraintLayout layout = (ConstraintLayout) findViewById(R.id.constraint_layout);

        constraint_speed_set.clone(layout);

        constraint_speed_set.setHorizontalBias(textView[1].getId(), 0f);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            if (animate == true) TransitionManager.beginDelayedTransition(layout, new ChangeBounds().setDuration(1000));

        constraint_speed_set.applyTo(layout);

        marginLayoutParams.setMargins(i_leftMargin,0,0,0);
        textView[1].requestLayout();             //request wird benötigt, da ansonsten die Margins nicht zum tragen kommen
    }


    /**
     * Compares the current altitude with the previous fix. Example: 500.00 m then 500.10 m gives
     * +0.10 > 0.05, shown as climb.
     */
    private void climb_or_descend() {

        double d_eq_wert = 0.0;

        // If the altitude is unchanged, d_eq_wert stays 0.0, so the badge shows equal and the step
        // text keeps its old value.
        if (d_altitude_for_equal != d_altitude) {
            d_eq_wert = d_altitude - d_altitude_for_equal;

            d_altitude_for_equal = d_altitude;
            textView[12].setText(kommaWeg(df2.format(d_eq_wert)));
        }

        if (d_eq_wert > 0.05) {
            textView_gps_equal.setText(R.string.climb);
            if (on_off_farbe == true)
                textView_gps_equal.setBackgroundColor(Color.parseColor("#80D8FF"));  //hellblau
            else
                textView_gps_equal.setBackgroundColor(Color.parseColor("#025EAD"));
        }

        if (d_eq_wert < -0.05) {
            textView_gps_equal.setText(R.string.descend);
            if (on_off_farbe == true)
                textView_gps_equal.setBackgroundColor(Color.parseColor("#ADFFAD"));  //hellgrün
            else
                textView_gps_equal.setBackgroundColor(Color.parseColor("#3B853B"));
        }

        if (d_eq_wert <= 0.05 && d_eq_wert >= -0.05) {
            textView_gps_equal.setText(R.string.equal);
            if (on_off_farbe == true)
                textView_gps_equal.setBackgroundColor(Color.parseColor(COLOR_HINTERGRUND));
            else
                textView_gps_equal.setBackgroundColor(Color.parseColor(COLOR_BLACK));
        }
    }


    /**
     * On the first fix, or the first after a timeout (value 10), a watchdog thread starts. Later
     * fixes just set the counter back to 0.
     */
    private void timer_GPS_start_and_nullen() {

        if (i_gps.get() == 10) {
            new Thread( new Runnable() {
                @Override
                public void run() {
                    i_gps.set(0);
                    timer();
                }
            }).start();
        }
        else {
            i_gps.set(0);
        }

    }


    /**
     * Runs on the watchdog thread, and each fix resets the count to 0. About 3 seconds without a
     * fix lets the count reach 3 and ends the loop.
     */
    private void timer() {
        while (i_gps.get() < 3) {
            try {
                Thread.sleep(1000);  //alle GPS-Werte erhalten intial die Zahl 10. Sobald onLocationChanged, wird i_gps auf 0 gesetzt.
            }
            catch (InterruptedException e) {
                Toast.makeText(this,"Fehler-timer()!! :(", Toast.LENGTH_SHORT).show();
            }
            i_gps.incrementAndGet();  //wird nur verlassen, wenn i_gps >= 3
        }

        // Views may only be touched on the UI thread, so the "no GPS" state is posted there.
        textView[1].post(new Runnable() {
            @Override
            public void run() {
                textView[1].setText(R.string.no_gps);
                normaleFarbe();
                // The sentinel 10 lets the next fix start a new watchdog through
                // timer_GPS_start_and_nullen.
                i_gps.set(10);
            }
        });

    }


    /**
     * The extra thread only posts to the view, so the zero-margin reset runs in a later UI
     * message, after the layout work already queued.
     */
    private void margin_korrektur() {
        new Thread( new Runnable() {
            @Override
            public void run() {

                textView[1].post(new Runnable() {
                    @Override
                    public void run() {
                        marginLayoutParams.setMargins(0,0,0,0);
                        textView[1].requestLayout();
                    }
                });
            }
        }).start();
    }


    /**
     * DecimalFormat follows the default locale and may write a decimal comma. Example: "47,37654"
     * becomes "47.37654", which Double.parseDouble and location_distance_set accept.
     */
    private String kommaWeg(String in) {
        int int_index;

        int_index = in.indexOf(',');

        if (int_index > -1)
            in = in.replace(',', '.');

        return in;
    }

    /**
     * Replaces grouping dots from df_dist with apostrophes. Example: "12.345" becomes "12'345",
     * while "12,345" is left as it is.
     */
    private String punktWeg(String in) {
        int int_index;

        int_index = in.indexOf('.');

        if (int_index > -1)
            in = in.replace(".", "'");

        return in;
    }

    /**
     * Location.bearingTo returns -180 to 180 degrees, and this maps it to 0 to 360. Example: -90
     * becomes 270.
     */
    private float reference_point_bearing_minus_weg(float bearing) {
        if (bearing < 0)
            bearing += 360;

        return bearing;
    }


    /**
     * Only checks that an active network exists, not that it reaches the geocoding service.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null;
    }


    /**
     * speedMax is the limit in km/h, loaded in get_SharedPref and set by onActivityResult.
     * announce_counter is shared by both warning bands.
     */
    private int speedMax = 100, speed_ausgelesen = 0, announce_counter = 0;
    /**
     * Reads the speed back from the displayed text. With speedMax 100: 101 to 104 is orange, 105
     * and above is red, and 100 or below uses the normal colour. Text such as "- - -" fails to
     * parse and also uses the normal colour.
     */
    private void speedLimiter_funk() {
        try {
            speed_ausgelesen = Integer.parseInt(textView[1].getText().toString());

            // Orange band. Speech is given on every fourth fix in this band, counted by
            // announce_counter.
            if (speedMax < speed_ausgelesen && speedMax > (speed_ausgelesen - 5)) { //wenn < jeweils in Ordnung
                textView[1].setTextColor(Color.parseColor("#FF8800"));
                if (checked_checkbox == true) {
                    if (announce_counter % 4 == 0)
                        sprachAusgabe();
                    announce_counter += 1;
                }
            }

            // Red band, from speedMax + 5 upward. Speech is given on every third counted fix.
            if (speedMax < (speed_ausgelesen - 4)) {
                textView[1].setTextColor(Color.parseColor("#FF0000"));
                if (checked_checkbox == true) {
                    if (announce_counter % 3 == 0)
                        sprachAusgabe();
                    announce_counter += 1;
                }
            }

            if (speedMax >= speed_ausgelesen)
                normaleFarbe();

        }
        catch (NumberFormatException e) {
            normaleFarbe();
        }
    }

    @Override
    public void onInit(int status) {
    }


    /**
     * Speaks the displayed speed number and queues it after any pending speech.
     */
    private void sprachAusgabe() {
        textToSpeech.speak(textView[1].getText().toString(), TextToSpeech.QUEUE_ADD, null);
    }


    /**
     * The speed colour for the current theme, used when no warning applies and when the watchdog
     * reports lost GPS.
     */
    private void normaleFarbe() {
        if (on_off_farbe == true)
            textView[1].setTextColor(Color.parseColor(COLOR_BLACK));
        else
            textView[1].setTextColor(Color.parseColor(COLOR_WERT_NACHT));
    }


    // ruft Acticity 2 auf
    public void onClick_Speedlimiter(View v) {
        // Request code 1 is also used for the permission request. onActivityResult does not check
        // it and relies on the result code.
        Intent i = new Intent(this, SpeedlimiterActivity.class);
        startActivityForResult(i, 1);
    }


    // hier werden die Ergebnisse von Activity 2 (SpeedlimiterActivity) angenommen
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SpeedlimiterActivity sets RESULT_FIRST_USER on success, not RESULT_OK.
        if (resultCode == RESULT_FIRST_USER) {  //Konstante gemaess Activity 2
            String speedMax_str;
            // This local shadows the field. When parsing fails the Toast appears, and 0 is still
            // applied and saved as the limit.
            int speedMax = 0;

            try {
                speedMax_str = data.getStringExtra("speedMax_Speedlimiter_Activity");
                speedMax = Integer.parseInt(speedMax_str);
            }
            catch (NumberFormatException e) {
                Toast.makeText(this, R.string.wrong_entry, Toast.LENGTH_SHORT).show();
            }

            //Speichern Speedlimiter-Geschwindigkeit
            this.speedMax = speedMax;
            SharedPreferences sharedPreferences = getSharedPreferences("geo_app", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor_sharedPref = sharedPreferences.edit();
            // Saved to "geo_app", where get_SharedPref reads it on the next resume.
            editor_sharedPref.putInt("speedMax", speedMax);
            editor_sharedPref.apply();

        }
    }
}
