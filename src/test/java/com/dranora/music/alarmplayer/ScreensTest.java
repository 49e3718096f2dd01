/*
 * Checks the main, settings and guide screens under Robolectric. Each test builds fresh activities
 * and checks their text, saved values, dialogs and the screens they start. setUp stores English
 * and marks the guide as seen, so MainActivity stays on the main screen. Tests edit prefs before
 * building a screen to set what it shows, and read prefs back after a click to see what it saved.
 * The date helpers work out the expected alarm day from the real clock.
 */
package com.dranora.music.alarmplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/** The jobs of the main, settings and guide screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app reads and writes; values put here before main() are what
     * the new activity shows.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("mysettings", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        // Without these two values MainActivity would hand over to the language or guide screen,
        // as StartTest shows.
        prefs.edit().putString("lang", "en").putBoolean("noob", false).apply();
    }

    private MainActivity main() {
        // A new activity on each call, so it reads the preferences again.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The alarm's date as the main screen shows it, days after today. */
    private static String date(int days) {
        // Today plus days, so date(1) is tomorrow. It is formatted as an English short weekday,
        // day of month and short month, the form alarm_status_time shows when lang is en.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.ENGLISH);
        return symbols.getShortWeekdays()[day.get(Calendar.DAY_OF_WEEK)] + " " + day.get(Calendar.DAY_OF_MONTH)
                + " " + symbols.getShortMonths()[day.get(Calendar.MONTH)];
    }

    /** 23:59 is still ahead today, but in its own minute. */
    private static String dateOf2359() {
        Calendar now = Calendar.getInstance();
        // A 23:59 alarm is dated tomorrow only when the current time is itself 23:59, because the
        // alarm is then no longer ahead; at any other time it is today.
        return date(now.get(Calendar.HOUR_OF_DAY) == 23 && now.get(Calendar.MINUTE) == 59 ? 1 : 0);
    }

    private String nextScreen() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void mainScreenShowsTheSavedSettings() {
        MainActivity main = main();
        // Defaults when nothing is saved: 8:00, with the hour not zero-padded, and all music.
        assertEquals("8:00", text(main, R.id.time_alarm));
        assertEquals("All music", text(main, R.id.txt_folder));

        prefs.edit().putInt("A_hour", 7).putInt("A_minute", 5).putInt("volume", 4)
                .putString("music_folder", "Music/Rock").apply();
        main = main();
        assertEquals("7:05", text(main, R.id.time_alarm));
        // A chosen folder is shown between three dots on each side.
        assertEquals("...Music/Rock...", text(main, R.id.txt_folder));
        assertEquals(4, ((SeekBar) main.findViewById(R.id.volume_bar)).getProgress());
        // Setting up the screen applies the saved volume to the music stream.
        assertEquals(4, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));

        prefs.edit().putInt("A_hour", 0).putInt("A_minute", 0).apply();
        // 0:00 is already behind the current time, so the alarm is dated tomorrow.
        assertEquals(date(1), text(main(), R.id.alarm_status_time));
        prefs.edit().putInt("A_hour", 23).putInt("A_minute", 59).apply();
        assertEquals(dateOf2359(), text(main(), R.id.alarm_status_time));
    }

    @Test
    public void timePickerSetsSavesAndRedatesTheAlarm() {
        // Starts from 23:59, dated today, so that choosing 0:00 must move the date to tomorrow.
        prefs.edit().putInt("A_hour", 23).putInt("A_minute", 59).apply();
        MainActivity main = main();
        main.findViewById(R.id.time_alarm).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(picker).getIs24HourView());
        assertEquals("Select the alarm time", shadowOf(picker).getTitle().toString());

        picker.updateTime(0, 0);
        // updateTime only moves the picker; the positive button runs the set listener, which saves
        // the time and redates the alarm.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("0:00", text(main, R.id.time_alarm));
        assertEquals(0, prefs.getInt("A_hour", -1));
        assertEquals(0, prefs.getInt("A_minute", -1));
        assertEquals(date(1), text(main, R.id.alarm_status_time));
    }

    @Test
    public void volumeBarSetsTheStreamAndSavesOnRelease() {
        MainActivity main = main();
        SeekBar bar = main.findViewById(R.id.volume_bar);
        bar.setProgress(3);
        assertEquals(3, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        // The stream changes at once, but nothing is saved yet; 100 is only the lookup default.
        assertEquals(100, prefs.getInt("volume", 100));
        // Saving happens when the touch ends, so the listener's stop callback is called by hand.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(3, prefs.getInt("volume", 100));
    }

    @Test
    public void musicFolderComesFromTheDocumentTree() {
        MainActivity main = main();
        main.findViewById(R.id.button_choise_mus).performClick();
        // The folder button starts a chooser for a result, and the chooser wraps an intent that
        // opens a document tree.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // The tree uri for the Music/Rock folder on primary storage is saved as the relative path
        // Music/Rock and shown between dots.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic%2FRock")));
        assertEquals("...Music/Rock...", text(main, R.id.txt_folder));
        assertEquals("Music/Rock", prefs.getString("music_folder", null));

        // A result that is not a document tree clears the folder back to all music.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/Music")));
        assertEquals("All music", text(main, R.id.txt_folder));
        assertNull(prefs.getString("music_folder", null));

        prefs.edit().putString("music_folder", "Music/Rock").apply();
        main = main();
        // The all-music button also clears a saved folder.
        main.findViewById(R.id.button_all_mus).performClick();
        assertEquals("All music", text(main, R.id.txt_folder));
        assertNull(prefs.getString("music_folder", null));
    }

    @Test
    public void settingsToggleTrayAndOpenTheOtherScreens() {
        SetingActv settings = Robolectric.buildActivity(SetingActv.class).setup().get();
        assertEquals("Minimize to tray    On", text(settings, R.id.tray));
        // Each click flips the label, saves tray_bool and shows a dialog.
        settings.findViewById(R.id.tray).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Minimize to tray    Off", text(settings, R.id.tray));
        assertFalse(prefs.getBoolean("tray_bool", true));

        settings.findViewById(R.id.feedback_btn).performClick();
        // Feedback starts a chooser around an email intent with a fixed recipient, subject and
        // body.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Send feedback with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        assertArrayEquals(new String[]{"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Alarm player feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello!", mail.getStringExtra(Intent.EXTRA_TEXT));

        int[] buttons = {R.id.btn_guide, R.id.go_lang, R.id.btn_go_alarm};
        Class<?>[] screens = {GuideActv.class, Lang.class, MainActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // A new settings screen for each button, since the click finishes the one it is on;
            // the same index pairs a button with its screen.
            settings = Robolectric.buildActivity(SetingActv.class).setup().get();
            settings.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), nextScreen());
            assertTrue(settings.isFinishing());
        }
    }

    @Test
    public void guidePagesForwardBackAndClose() {
        GuideActv guide = Robolectric.buildActivity(GuideActv.class).setup().get();
        ImageView back = guide.findViewById(R.id.img_back), forward = guide.findViewById(R.id.img_vpered);
        assertEquals("Welcome", text(guide, R.id.guide_title));
        // The guide opens on its first page, Welcome, with the back arrow hidden.
        assertEquals(View.INVISIBLE, back.getVisibility());

        forward.performClick();
        assertEquals("Alarm time", text(guide, R.id.guide_title));
        assertEquals(guide.getString(R.string.guide_text_2), text(guide, R.id.guide_text));
        assertEquals(R.drawable.guide_img_2,
                shadowOf(((ImageView) guide.findViewById(R.id.guide_img)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, back.getVisibility());

        // From page 2, five more clicks reach page 7, the last one, titled Settings, where the
        // forward arrow is hidden.
        for (int page = 3; page <= 7; page++)
            forward.performClick();
        assertEquals("Settings", text(guide, R.id.guide_title));
        assertEquals(View.INVISIBLE, forward.getVisibility());
        // Back from page 7 returns to page 6, On and off, and shows forward again.
        back.performClick();
        assertEquals("On and off", text(guide, R.id.guide_title));
        assertEquals(View.VISIBLE, forward.getVisibility());

        guide.findViewById(R.id.img_close).performClick();
        assertEquals(MainActivity.class.getName(), nextScreen());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void mainAsksForStorageAndBackMovesTaskToBack() {
        MainActivity main = main();
        // Without the storage permission, the main screen asks for it when it is set up.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main = main();
        assertNull(shadowOf(main).getLastRequestedPermission());
        // Once the permission is granted nothing is asked, and back moves the task to the
        // background instead of finishing the screen.
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }
}
