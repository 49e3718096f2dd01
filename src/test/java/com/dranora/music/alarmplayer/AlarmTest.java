/*
 * Drives the alarm flow under Robolectric. Clicking the main screen's on button starts
 * AlarmService, which schedules a wake-up alarm; the helpers replay that alarm's saved intent to
 * start MusicServ, and the off buttons stop the services. setUp stores English, an already-seen
 * guide, a 7:05 alarm and volume 6 in the mysettings preferences before building MainActivity. It
 * also registers an in-memory media store, so songs added with addAudio are the ones the ringing
 * service plays. Started and stopped services, scheduled alarms, toasts, wake locks and speech are
 * read back from Robolectric's shadows.
 */
package com.dranora.music.alarmplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Alarm on and off, the test alarm, the ringing and the wake-up screen. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /** The phone's media store: audio rows in SQLite, queried as the app asks. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * In-memory database made anew in onCreate; its only table, audio, holds the rows addAudio
         * inserts.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The columns _id, _data and is_music match MediaStore.Audio.Media's _ID, DATA and
            // IS_MUSIC, so a projection or selection on those columns runs unchanged here.
            db.execSQL("create table audio (_id integer primary key, _data text, is_music integer)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The uri is ignored: every query goes to the audio table, with the caller's
            // projection, selection, arguments and sort order passed through and no grouping.
            return db.query("audio", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // SQLite's new row id is appended to the given uri, so an insert into the external
            // audio uri returns that uri with the row's id on the end.
            return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Delete and update change nothing and report zero rows; the tests here only insert and
         * query.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Its shadow records the services and activities started and stopped, which the helpers below
     * read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned in setUp and again in ring, so it holds the latest MainActivity, whose buttons the
     * helpers click.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // lang and noob false keep MainActivity on the main screen; the 7:05 alarm and volume 6
        // are what alarmOnSchedulesTheMusic looks for in the toast and the fired intent.
        app.getSharedPreferences("mysettings", Context.MODE_PRIVATE).edit()
                .putString("lang", "en").putBoolean("noob", false)
                .putInt("A_hour", 7).putInt("A_minute", 5).putInt("volume", 6).apply();
        // The activity is built after the preferences are written, because it reads them when it
        // is set up.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Registers MediaStoreProvider under the media authority, so the app's queries on
        // MediaStore uris reach the in-memory table.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Takes the oldest recorded service start off the shadow's list, so each call gives the next
     * one, or null when none is left.
     */
    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    private boolean stopped(Class<?> service) {
        // Drains the stopped-service list up to the first stop of the given class. Stops read
        // before the match are thrown away, so a later call only sees later stops. Returns false
        // once the list runs out without a match.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; )
            if (i.getComponent().getClassName().equals(service.getName()))
                return true;
        return false;
    }

    private ServiceController<AlarmService> alarmOn() {
        main.findViewById(R.id.button_on).performClick();
        // Robolectric only records the start, so a real AlarmService is built from the recorded
        // intent and started with flags 0 and start id 1.
        return Robolectric.buildService(AlarmService.class, nextService()).create().startCommand(0, 1);
    }

    private void addSong(String path) {
        addAudio(path, 1);
    }

    /**
     * Each row also gets a 1000 ms media info for the same path, so a shadow MediaPlayer given
     * that path can prepare. isMusic 0 marks a non-music file, like the ringtone in
     * ringingWithoutSongsOnlyShowsAToast.
     */
    private void addAudio(String path, int isMusic) {
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Media.DATA, path);
        song.put(MediaStore.Audio.Media.IS_MUSIC, isMusic);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** The intent of the alarm that AlarmService scheduled. */
    private Intent fired() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The PendingIntent's saved intent is the one MusicServ is expected to receive when the
        // alarm goes off.
        return shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
    }

    /** Runs MusicServ from the intent of the alarm that AlarmService scheduled. */
    private MusicServ ring(String folder) {
        // commit writes synchronously, so the folder is saved before the activity below is rebuilt
        // and reads it.
        if (folder != null)
            app.getSharedPreferences("mysettings", Context.MODE_PRIVATE).edit().putString("music_folder", folder).commit();
        // Built again so that settings changed inside the test take effect before the alarm is
        // switched on.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        alarmOn();
        // Starts MusicServ from the alarm's intent, as the alarm manager would at trigger time,
        // and returns the service so its player and notification can be checked.
        return Robolectric.buildService(MusicServ.class, fired()).create().startCommand(0, 1).get();
    }

    private String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine does not initialize by itself, so success is reported by hand to the
        // last TextToSpeech created; its listener can then speak, and the last spoken text is
        // returned.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts).getLastSpokenText();
    }

    private static String now() {
        // Two-digit hour and minute, for example 07:05, which is the form the ringing service is
        // expected to speak.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(Calendar.getInstance().getTime());
    }

    private static void waitForSong(MediaPlayer player) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart (about 10 seconds in all), until the player is
        // STARTED. On timeout it returns quietly and leaves the failure to the caller's assert.
        for (int i = 0; i < 100 && shadowOf(player).getState() != ShadowMediaPlayer.State.STARTED; i++)
            Thread.sleep(100);
    }

    @Test
    public void alarmOnSchedulesTheMusic() {
        Calendar alarm = Calendar.getInstance();
        alarm.set(Calendar.HOUR_OF_DAY, 7);
        alarm.set(Calendar.MINUTE, 5);
        alarm.set(Calendar.SECOND, 0);
        // 7:05:00 today, moved to tomorrow unless it is still ahead; at 9:00, for example, the
        // alarm is the next day's 7:05.
        if (!alarm.after(Calendar.getInstance()))
            alarm.add(Calendar.DATE, 1);
        // the phone's clock, against which the alarm is set, and the real one that Calendar reads
        long expected = System.currentTimeMillis() + alarm.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
        ServiceController<AlarmService> service = alarmOn();

        DateFormatSymbols symbols = new DateFormatSymbols(Locale.ENGLISH);
        // The toast shows the alarm day as an English short weekday, day of month and short month,
        // followed by the zero-padded time.
        assertEquals("Alarm is on\n" + symbols.getShortWeekdays()[alarm.get(Calendar.DAY_OF_WEEK)] + " "
                        + alarm.get(Calendar.DAY_OF_MONTH) + " " + symbols.getShortMonths()[alarm.get(Calendar.MONTH)] + " 07:05",
                ShadowToast.getTextOfLatestToast());
        // AlarmService holds a foreground notification with id 2; MusicServ uses id 1 in
        // ringingSpeaksTheTimeAndPlaysASong, so the two stay apart.
        assertEquals(2, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Switching on also sends a stop for MusicServ.
        assertTrue(stopped(MusicServ.class));
        ShadowAlarmManager.ScheduledAlarm scheduled =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.type);
        // Within 2 seconds of the expected time, to allow for the time between computing it and
        // scheduling.
        assertTrue(Math.abs(scheduled.triggerAtTime - expected) < 2000);
        Intent fired = shadowOf(scheduled.operation).getSavedIntent();
        assertEquals(MusicServ.class.getName(), fired.getComponent().getClassName());
        // Volume and language come from setUp's preferences; no folder was saved, so that extra is
        // absent.
        assertEquals(6, fired.getIntExtra("volume", 0));
        assertEquals("en", fired.getStringExtra("lang"));
        assertNull(fired.getStringExtra("music_folder"));
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void alarmOffStopsBothServicesAndCancelsTheAlarm() {
        ServiceController<AlarmService> service = alarmOn();
        main.findViewById(R.id.button_off).performClick();
        assertTrue(stopped(MusicServ.class));
        assertTrue(stopped(AlarmService.class));

        // Robolectric only records the stop, so onDestroy is run by hand; AlarmService then
        // cancels its alarm and lets go of the wake lock, as checked below.
        service.destroy();
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void killedServicesGetTheirAlarmBack() {
        ServiceController<AlarmService> alarm = alarmOn();
        // A second start, with id 2, must also return START_REDELIVER_INTENT, so the system
        // restarts a killed service with its last intent.
        assertEquals(Service.START_REDELIVER_INTENT, alarm.get().onStartCommand(alarm.getIntent(), 0, 2));
        Intent fired = fired();
        // Created without a start, so onStartCommand can be called directly and its return value
        // read.
        MusicServ music = Robolectric.buildService(MusicServ.class, fired).create().get();
        assertEquals(Service.START_REDELIVER_INTENT, music.onStartCommand(fired, 0, 1));
    }

    @Test
    public void testAlarmPlaysWithoutTheWakeUpScreen() {
        main.findViewById(R.id.button_test).performClick();
        Intent test = nextService();
        assertEquals(MusicServ.class.getName(), test.getComponent().getClassName());
        assertFalse(test.getBooleanExtra("block", true));
        // Activities recorded so far are cleared, so the check below sees only what MusicServ
        // starts.
        shadowOf(app).clearNextStartedActivities();

        Robolectric.buildService(MusicServ.class, test).create().startCommand(0, 1);
        // The test alarm carries block false, and no WakeUpActiv is started, unlike the scheduled
        // alarm in the next test.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void ringingSpeaksTheTimeAndPlaysASong() throws InterruptedException {
        addSong("/sdcard/Music/a.mp3");
        addSong("/sdcard/Music/b.mp3");
        // With two songs the one played can be either, so the check below accepts both paths.
        MusicServ music = ring(null);

        assertEquals(1, shadowOf(music).getLastForegroundNotificationId());
        assertEquals(WakeUpActiv.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(now(), spoken());
        waitForSong(music.mus);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(music.mus).getState());
        DataSource song = shadowOf(music.mus).getDataSource();
        assertTrue(song.equals(DataSource.toDataSource("/sdcard/Music/a.mp3")) || song.equals(DataSource.toDataSource("/sdcard/Music/b.mp3")));

        // The earlier speech is cleared, so the assert after the completion callback proves the
        // time is spoken again when a song ends.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).clearLastSpokenText();
        shadowOf(music.mus).invokeCompletionListener();
        assertEquals(now(), spoken());

        music.onDestroy();
        // Once the service is destroyed, the latest wake lock is no longer held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void ringingKeepsToTheChosenFolder() throws InterruptedException {
        addSong("/sdcard/Music/Rock/a.mp3");
        addSong("/sdcard/Music/Pop/b.mp3");
        // The folder is saved without the /sdcard prefix, yet only /sdcard/Music/Rock/a.mp3 may
        // play, never the song under Music/Pop.
        MusicServ music = ring("Music/Rock");
        // Runs the engine's init, as in the ringing test, before waiting for the song.
        spoken();
        waitForSong(music.mus);
        assertEquals(DataSource.toDataSource("/sdcard/Music/Rock/a.mp3"), shadowOf(music.mus).getDataSource());
    }

    @Test
    public void ringingWithoutSongsOnlyShowsAToast() {
        addAudio("/sdcard/Ringtones/bell.ogg", 0);
        ring(null);
        assertEquals("No songs found", ShadowToast.getTextOfLatestToast());
        // The only audio row has is_music 0, so there is no song: a toast is shown and no
        // TextToSpeech is ever created.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void wakeUpScreenOffButtonStopsTheMusicAndFinishesIt() {
        ActivityController<WakeUpActiv> screen = Robolectric.buildActivity(WakeUpActiv.class).setup();
        screen.get().findViewById(R.id.off).performClick();
        assertTrue(stopped(MusicServ.class));
        // The off button stops MusicServ and finishes the screen; the latest wake lock is released
        // only once the screen is destroyed.
        assertTrue(screen.get().isFinishing());
        screen.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
