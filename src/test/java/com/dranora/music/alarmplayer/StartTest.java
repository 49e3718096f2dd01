/*
 * Checks which screen the app opens on early runs; the choice is driven by lang and noob in the
 * mysettings preferences. With no lang saved, MainActivity finishes and opens Lang. With lang
 * saved but no noob, it opens GuideActv and writes noob false, and with both it stays. Robolectric
 * starts each test with empty preferences, so each test sets only what its case needs.
 */
package com.dranora.music.alarmplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/** The order of the first runs: language, then guide once, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("mysettings", Context.MODE_PRIVATE);

    /** The next activity of the app that was asked for; the permission request is skipped. */
    private Intent nextScreen() {
        Intent next;
        // Skips started intents that have no component (the permission request) and returns null
        // once none are left.
        do next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && next.getComponent() == null);
        return next;
    }

    @Test
    public void firstStartWithoutLanguageOpensLang() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Lang.class.getName(), nextScreen().getComponent().getClassName());
        // With no lang saved, the main screen finishes as it hands over to Lang.
        assertTrue(main.isFinishing());
    }

    @Test
    public void chosenLanguageShowsMainScreenInIt() {
        prefs.edit().putBoolean("noob", false).apply();
        Lang lang = Robolectric.buildActivity(Lang.class).setup().get();
        // Tapping France saves fr and finishes the language screen.
        lang.findViewById(R.id.france).performClick();
        assertEquals("fr", prefs.getString("lang", null));
        assertTrue(lang.isFinishing());

        Intent next = nextScreen();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Built from the very intent Lang started, so the main screen comes up in French.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertFalse(main.isFinishing());
        assertEquals("Activé", ((Button) main.findViewById(R.id.button_on)).getText().toString());
        assertEquals("Toute la musique", ((TextView) main.findViewById(R.id.txt_folder)).getText().toString());
        // 8:00 by default
        Calendar day = Calendar.getInstance();
        // With the 8:00 default, the alarm falls tomorrow from 8:00 onwards; only the French short
        // weekday at the start of the status is checked.
        if (day.get(Calendar.HOUR_OF_DAY) >= 8)
            day.add(Calendar.DATE, 1);
        String weekday = new DateFormatSymbols(Locale.FRENCH).getShortWeekdays()[day.get(Calendar.DAY_OF_WEEK)];
        assertTrue(((TextView) main.findViewById(R.id.alarm_status_time)).getText().toString().startsWith(weekday + " "));
    }

    @Test
    public void guideIsShownOnceAfterTheLanguage() {
        prefs.edit().putString("lang", "en").apply();
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(GuideActv.class.getName(), nextScreen().getComponent().getClassName());
        assertTrue(first.isFinishing());
        // noob is written false when the guide is opened, so the second start below stays on the
        // main screen.
        assertFalse(prefs.getBoolean("noob", true));

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(nextScreen());
        assertFalse(second.isFinishing());
    }
}
