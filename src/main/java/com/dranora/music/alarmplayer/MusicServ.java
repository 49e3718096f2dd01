package com.dranora.music.alarmplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Foreground alarm service that speaks the current time, then plays a random song from MediaStore,
 * and repeats both after every finished song until the service is destroyed.
 */
public class MusicServ extends Service {

    int volume;
    String music_folder;

    MediaPlayer mus = new MediaPlayer();
    Random rnd = new Random();
    PowerManager.WakeLock wakeLock, screenWakeLock;

    private static final String CHANNEL_ID = "161";

    private ArrayList<String> songsList;

    TextToSpeech myTTS;


    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // The volume defaults to 10 and is applied to STREAM_MUSIC before each announcement.
        volume=intent.getIntExtra("volume",10);
        music_folder = intent.getStringExtra("music_folder");
        final boolean block= intent.getBooleanExtra("block",true);
        final String lang=intent.getStringExtra("lang");

        // The lang extra must be present, because new Locale throws NullPointerException on null.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        getBaseContext().getResources().updateConfiguration(configuration, null);

        final Calendar cal_now = Calendar.getInstance();

        //*** уведомление
        Bitmap icon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_action_name);

        createNotificationChannel();
        Intent notificationIntent = new Intent(this, MainActivity.class);

        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle( getBaseContext().getResources().getString(R.string.weakUp))
                .setSmallIcon(R.drawable.ic_action_name)//*** иконка в шторке
                .setLargeIcon(icon)                     //*** большая иконка
                .setContentIntent(pendingIntent)        //*** при клике переход на MainActivity
                .setContentText("" + cal_now.getTime()) // описание
                .build();

        // Notification id 1 keeps the service in the foreground, and its text shows the moment the
        // alarm started.
        startForeground(1, notification);               //*** выводит сообщение в шторку

        final PowerManager pm =(PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        // The field holds this partial lock, which is the one onDestroy releases.
        wakeLock= pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "asdfasdf");
        wakeLock.acquire();

        // The screen lock is kept in its own field, which onDestroy releases too.
        screenWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        screenWakeLock.acquire();

        // The block extra defaults to true. A service has no task of its own, so starting an
        // activity needs FLAG_ACTIVITY_NEW_TASK.
        if(block) {
            Intent wakeUpIntent = new Intent(getApplicationContext(),WakeUpActiv.class);
            wakeUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(wakeUpIntent);
        }

        getMp3Songs(getApplicationContext());

        // With no songs there is only a toast: no speech and no playback, while the service stays
        // in the foreground.
        if (songsList.size()==0)
            Toast.makeText(getApplicationContext(), R.string.no_songs, Toast.LENGTH_LONG).show();
        else {
            MyAlarmTTS(lang);

            // after each song: announce the time again and play the next one
            mus.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                public void onCompletion(MediaPlayer mp) {
                        MyAlarmTTS(lang);
                    }
                });
        }

        // START_REDELIVER_INTENT asks the system to recreate the service after it is killed and to
        // hand it this intent again.
        return Service.START_REDELIVER_INTENT;
    }


    @Override
    public void onDestroy() {

        super.onDestroy();

        // Earlier TextToSpeech instances were shut down when the next announcement replaced them.
        mus.release();
        if (myTTS != null)
            myTTS.shutdown();
        wakeLock.release();
        screenWakeLock.release();
        stopSelf();

    }

    // add songs to a list

    public void getMp3Songs(Context ctx)
    {
        // The list is rebuilt from scratch on every call.
        songsList = new ArrayList<>();
        Uri allSongsUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        Cursor cursor = ctx.getContentResolver().query(allSongsUri, null, selection, null, null);
        // A folder filter matches any path containing it, so "Alarm" matches both .../Alarm/a.mp3
        // and .../AlarmTones/b.mp3. A null folder keeps all music.
        if(music_folder != null ) {
            if (cursor != null)
                cursor.close();
            cursor = ctx.getContentResolver().query(allSongsUri, null, selection + " and " + MediaStore.Audio.Media.DATA + " like ? ", new String[] {"%"+music_folder+"%"}, null);
        }
        // A null cursor leaves the list empty.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do
                    songsList.add(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
                while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel serviceChannel = new NotificationChannel(CHANNEL_ID,
                    "Music Foreground Service Channel",
                    importance
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }


    /**
     * Each call shuts down the previous TextToSpeech engine and creates a new one, and a new
     * scheduler thread that ends after its one task.
     */
    public void MyAlarmTTS(final String lang){
        AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

        final Calendar cal_now = Calendar.getInstance();
        DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault()); //формат времени : "HH:mm"
        final String time = timeFormat.format(cal_now.getTime());

        if (myTTS != null)
            myTTS.shutdown();
        myTTS = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // If the engine fails, the song still plays.
                if(status != TextToSpeech.ERROR) {
                    myTTS.setLanguage(new Locale(lang));
                    myTTS.setPitch(1);
                    myTTS.setSpeechRate(1);
                    // QUEUE_FLUSH drops any utterance still pending.
                    myTTS.speak(time,  TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        });
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        // A fixed 3-second delay lets the time be heard before the music starts; it is not tied to
        // the end of speech.
        scheduler.schedule(new Runnable() {
            @Override
            public void run()  {
                try {
                    // reset returns the reused player to idle so setDataSource is allowed.
                    // nextInt(size) gives an index from 0 to size-1; the list is never empty here.
                    // After an IOException no song plays, so the completion listener does not fire
                    // again.
                    mus.reset();
                    mus.setDataSource(songsList.get(rnd.nextInt(songsList.size())));
                    mus.prepare();
                    mus.start();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        },  3, TimeUnit.SECONDS);
        // The delayed task still runs after shutdown; then the thread ends.
        scheduler.shutdown();
    }



}
