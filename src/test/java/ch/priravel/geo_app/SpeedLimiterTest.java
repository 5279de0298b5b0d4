/*
 * Tests of the speed limiter screen and how its result drives the main screen. openLimiter starts
 * the limiter from the main screen's own tap and records the request. closeLimiter delivers the
 * limiter's result back and resumes the main screen, so tests pair the two calls in that order.
 * The tests cover stepping the limit, which values survive reopening, colouring and speaking of
 * speeds over the limit, and the spoken time.
 */
package ch.priravel.geo_app;

import static ch.priravel.geo_app.AppDriver.fix;
import static ch.priravel.geo_app.AppDriver.press;
import static ch.priravel.geo_app.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpeedLimiterTest {

    private ActivityController<MainActivity> main;
    /**
     * Request recorded by the latest openLimiter; closeLimiter needs its intent to route the
     * result back.
     */
    private ShadowActivity.IntentForResult request;

    @Before
    public void start() throws Exception {
        AppDriver.grantLocation();
        main = AppDriver.launch();
    }

    /** The main screen's own tap opens the limiter screen for a result. */
    private ActivityController<SpeedlimiterActivity> openLimiter() {
        AppDriver.tap(main.get(), R.id.speed_limiter);
        // The started activity is only recorded, so the limiter is built from that intent after
        // checking it names SpeedlimiterActivity.
        request = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(SpeedlimiterActivity.class.getName(), request.intent.getComponent().getClassName());
        // The main screen is paused before the limiter comes up, in the same order as a real
        // screen change.
        main.pause();
        return Robolectric.buildActivity(SpeedlimiterActivity.class, request.intent).setup();
    }

    /** The limiter screen finishes (Apply or Back): its result goes back to the main screen. */
    private void closeLimiter(ActivityController<SpeedlimiterActivity> limiter) {
        // The limiter must have finished through Apply or Back before its result is read.
        assertTrue(limiter.get().isFinishing());
        limiter.pause();
        // Hands the limiter's result code and intent to the main screen, then resumes the main
        // screen.
        shadowOf(main.get()).receiveResult(request.intent,
                shadowOf(limiter.get()).getResultCode(), shadowOf(limiter.get()).getResultIntent());
        main.resume();
        limiter.stop().destroy();
        AppDriver.idle();
    }

    private static void check(SpeedlimiterActivity screen, int id) {
        ((CheckBox) screen.findViewById(id)).performClick();
    }

    private static List<String> spoken() {
        // Texts passed to the most recently created TextToSpeech, in order.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    @Test
    public void limiterScreenStepsTheLimitAndKeepsTheCheckboxes() {
        ActivityController<SpeedlimiterActivity> limiter = openLimiter();
        SpeedlimiterActivity screen = limiter.get();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekBar);
        assertEquals("100", text(screen, R.id.number_eingabe));

        // The seek bar moves in steps of 5 km/h: 30 puts it at progress 6, and progress 9 reads
        // 45.
        press(screen, "30");
        assertEquals("30", text(screen, R.id.number_eingabe));
        assertEquals(6, seekBar.getProgress());
        press(screen, "+5");
        assertEquals("35", text(screen, R.id.number_eingabe));
        press(screen, "120");
        press(screen, "-5");
        assertEquals("115", text(screen, R.id.number_eingabe));
        seekBar.setProgress(9);
        assertEquals("45", text(screen, R.id.number_eingabe));
        ((TextView) screen.findViewById(R.id.number_eingabe)).setText("3");
        press(screen, "-5");
        assertEquals("0", text(screen, R.id.number_eingabe));

        check(screen, R.id.checkBox);
        check(screen, R.id.checkBox2);
        // Back closes the screen, and both ticked boxes are still ticked when it reopens.
        screen.onBackPressed();
        closeLimiter(limiter);

        screen = openLimiter().get();
        assertTrue(((CheckBox) screen.findViewById(R.id.checkBox)).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.checkBox2)).isChecked());
    }

    @Test
    public void applyHandsTheLimitToTheMainScreenAndBackDoesNot() {
        ActivityController<SpeedlimiterActivity> limiter = openLimiter();
        press(limiter.get(), "80");
        press(limiter.get(), "Apply");
        // Apply confirms with a toast naming the limit.
        assertEquals("Speed monitored at 80 km/h", ShadowToast.getTextOfLatestToast());
        closeLimiter(limiter);

        limiter = openLimiter();
        assertEquals("80", text(limiter.get(), R.id.number_eingabe));
        // A change followed by Back is not applied: no toast is shown, and reopening still shows
        // 80.
        press(limiter.get(), "+5");
        int toasts = ShadowToast.shownToastCount();
        limiter.get().onBackPressed();
        closeLimiter(limiter);
        assertEquals(toasts, ShadowToast.shownToastCount());

        limiter = openLimiter();
        assertEquals("80", text(limiter.get(), R.id.number_eingabe));
        ((TextView) limiter.get().findViewById(R.id.number_eingabe)).setText("");
        press(limiter.get(), "Apply");
        closeLimiter(limiter);
        assertEquals("Wrong entry", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speedOverTheLimitIsColouredAndSpoken() {
        ActivityController<SpeedlimiterActivity> limiter = openLimiter();
        check(limiter.get(), R.id.checkBox);
        press(limiter.get(), "100");
        press(limiter.get(), "Apply");
        closeLimiter(limiter);
        TextView speed = (TextView) main.get().findViewById(R.id.speed_wert);

        // 25 m/s = 90 km/h is under the 100 limit, so the speed stays black and nothing is spoken.
        fix(0, 0, 0, 25f);
        assertEquals("90", speed.getText().toString());
        assertEquals(Color.BLACK, speed.getCurrentTextColor());
        assertTrue(spoken().isEmpty());

        // 28.34 m/s × 3.6 = 102.02 shows as 102 in orange and is spoken. 30.56 m/s gives 110.016,
        // which shows as 110 in red.
        fix(0, 0, 0, 28.34f);
        assertEquals("102", speed.getText().toString());
        assertEquals(Color.parseColor("#FF8800"), speed.getCurrentTextColor());
        assertEquals(Arrays.asList("102"), spoken());

        fix(0, 0, 0, 30.56f);
        assertEquals("110", speed.getText().toString());
        assertEquals(Color.RED, speed.getCurrentTextColor());

        // With the dark look, a speed under the limit is grey instead of black.
        AppDriver.tap(main.get(), R.id.village_wert);
        fix(0, 0, 0, 25f);
        assertEquals(Color.parseColor("#808080"), speed.getCurrentTextColor());
    }

    @Test
    public void timeIsSpokenOncePerMinuteWhileTheMainScreenIsShown() throws Exception {
        // Minute-precision clock text in the same form as the spoken times.
        SimpleDateFormat minute = new SimpleDateFormat("HH:mm");
        ActivityController<SpeedlimiterActivity> limiter = openLimiter();
        check(limiter.get(), R.id.checkBox2);
        press(limiter.get(), "Apply");
        // The minute is read before and after, since the first announcements may fall on either
        // side of a minute change.
        String before = minute.format(new Date());
        closeLimiter(limiter);

        Thread.sleep(1500);
        String after = minute.format(new Date());
        List<String> heard = spoken();
        // The last spoken text is the current minute, nothing was said twice, and every text is
        // one of the two minutes.
        assertEquals(after, heard.get(heard.size() - 1));
        assertEquals(new LinkedHashSet<>(heard).size(), heard.size());
        assertTrue(Arrays.asList(before, after).containsAll(heard));

        int count = heard.size();
        // Clearing the stored minute brings a new announcement within half a second of real time.
        ReflectionHelpers.setField(main.get(), "vergleich", "");  // as if a new minute began
        Thread.sleep(500);
        assertTrue(spoken().size() > count);

        // Once the main screen is paused, clearing the field again brings no further announcement.
        main.pause();
        Thread.sleep(500);
        count = spoken().size();
        ReflectionHelpers.setField(main.get(), "vergleich", "");
        Thread.sleep(500);
        assertEquals(count, spoken().size());
    }
}
