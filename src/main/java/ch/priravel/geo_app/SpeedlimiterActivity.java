/*
 * Lets the user pick a maximum speed with a slider, preset buttons and plus/minus steps, and hands
 * it back to the calling activity. A text field and the slider are kept in step: the slider counts
 * steps of 5, the field shows the speed. The states of the two checkboxes are saved to the
 * "geo_app" preferences on pause and restored on resume.
 */
package ch.priravel.geo_app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class SpeedlimiterActivity extends AppCompatActivity {


    private SeekBar seekBar;
    private CheckBox checkBox;
    private CheckBox checkBox2_time;
    private TextView eingabefeld;

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speedlimiter);


        eingabefeld = (TextView) findViewById(R.id.number_eingabe);
        seekBar = (SeekBar) findViewById(R.id.seekBar);


        SharedPreferences sharedPref = getSharedPreferences(
                "geo_app", MODE_PRIVATE);

        // The starting speed comes from the stored "speedMax", or 100 if it is absent. This class
        // reads that value but never writes it.
        int speedMax = sharedPref.getInt("speedMax", 100);
        eingabefeld.setText(String.valueOf(speedMax));
        // one seekbar step corresponds to 5 km/h
        seekBar.setProgress(speedMax / 5);
        // The maximum is set after the progress, so the progress was first clamped against the
        // default maximum. 40 steps of 5 cap the slider at 200.
        seekBar.setMax(40);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This also runs when the buttons call setProgress, which rewrites the field with
                // the same value. For example, progress 16 gives "80".
                eingabefeld.setText(String.valueOf(progress * 5));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        // The checkboxes are looked up here so that onResume, which runs after onCreate, can
        // restore their states.
        checkBox = (CheckBox) findViewById(R.id.checkBox);
        checkBox2_time = (CheckBox) findViewById(R.id.checkBox2);


    }

    @Override
    protected void onResume(){
        super.onResume();
        SharedPreferences prefs = getSharedPreferences(
                "geo_app",
                MODE_PRIVATE);
        checkBox.setChecked(prefs.getBoolean("checked_checkbox", false));
        checkBox2_time.setChecked(prefs.getBoolean("checked_checkbox2", false));
    }

    @Override
    protected void onPause(){
        super.onPause();
        SharedPreferences prefs = getSharedPreferences(
                "geo_app",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("checked_checkbox", checkBox.isChecked());
        editor.putBoolean("checked_checkbox2", checkBox2_time.isChecked());
        editor.apply();
    }




    /**
     * Aktion durchführen, sobald Button gedrückt wird.
     */
    public void onClick_button__APPLY_Speedlimiter(View v){
        Intent returnIntent = new Intent();

        // The speed travels back as text under this key, not as an int.
        returnIntent.putExtra("speedMax_Speedlimiter_Activity", eingabefeld.getText().toString());
        Toast.makeText(SpeedlimiterActivity.this,
                    getString(R.string.monitored_on, eingabefeld.getText().toString())
                ,Toast.LENGTH_SHORT).show();

        // Apply answers RESULT_FIRST_USER, while back answers code 2, so the caller can tell the
        // two apart.
        setResult(Activity.RESULT_FIRST_USER,returnIntent);
        finish();
    }

    /**
     * Aktion durchführen, sobald der ZURÜCK-Button gedrückt wird.
     */
    @Override
    public void onBackPressed() {
        setResult(2);
        finish();
    }

    public void onClick_30(View v){
        eingabefeld.setText("30");
        seekBar.setProgress(30/5);
    }
    public void onClick_40(View v){
        eingabefeld.setText("40");
        seekBar.setProgress(40/5);
    }
    public void onClick_80(View v){
        eingabefeld.setText("80");
        seekBar.setProgress(80/5);
    }
    public void onClick_100(View v){
        eingabefeld.setText("100");
        seekBar.setProgress(100/5);
    }
    public void onClick_120(View v){
        eingabefeld.setText("120");
        seekBar.setProgress(120/5);
    }

    public void onClick_plus(View v){
        // parseInt needs the field to hold a whole number, which is what every setter in this
        // class writes.
        int temp = Integer.parseInt(eingabefeld.getText().toString());
        // Keeps the result at the slider's maximum of 200 or below.
        if (temp > 195){
            temp = 195;
        }
        eingabefeld.setText(String.valueOf(temp+5));
        seekBar.setProgress((temp+5)/5);
    }
    public void onClick_minus(View v){
        int temp = Integer.parseInt(eingabefeld.getText().toString());
        // Values under 5 are raised to 5, so the result is 0 rather than negative. For example, 3
        // becomes 0.
        if (temp < 5){
            temp = 5;
        }
        eingabefeld.setText(String.valueOf(temp-5));
        seekBar.setProgress((temp-5)/5);
    }

}
