/*
 * Arms a wake-up alarm as a started foreground service. onStartCommand reads the hour, minute,
 * volume, language and folder extras, and FuncCalendar turns them into the next occurrence of that
 * time. The service then shows that time in a toast and an ongoing notification, holds a partial
 * wake lock, and uses AlarmManager with RTC_WAKEUP to start MusicServ at that moment. onDestroy
 * cancels that pending MusicServ start and releases the wake lock, so it relies on onStartCommand
 * having run first.
 */
package com.dranora.music.alarmplayer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AlarmService extends Service {
    /**
     * Set by FuncCalendar; their difference is the delay before MusicServ is started.
     */
    Calendar cal_alarm, cal_now;
    /**
     * Acquired in onStartCommand and released in onDestroy, keeping the CPU running while the
     * alarm is armed.
     */
    PowerManager.WakeLock wakeLock;
    String alarm_time_view;
    String music_folder;
    int volume, A_hour, A_minute;

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The defaults apply only when an extra is absent; MainActivity's arm button always sends
        // hour, minute, volume, lang and music_folder.
        A_hour = intent.getIntExtra("A_hour", 8);
        A_minute = intent.getIntExtra("A_minute", 8);
        volume = intent.getIntExtra("volume", 100);
        music_folder = intent.getStringExtra("music_folder");

        // The chosen locale becomes both the default locale and the resources' configuration. The
        // toast and notification strings below, and the weekday and month names FuncCalendar looks
        // up, then come out in that language. lang must be present, because the Locale constructor
        // throws on null.
        String lang = intent.getStringExtra("lang");
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        getBaseContext().getResources().updateConfiguration(configuration, null);

        // Must run after the extras are read, since it uses A_hour and A_minute, and before the
        // toast, which shows the alarm_time_view it builds.
        FuncCalendar();


        Toast tst = Toast.makeText(this, getApplicationContext().getResources().getString(R.string.alarm_on) + "\n" +
                alarm_time_view, Toast.LENGTH_LONG);
        tst.show();
        // Получаем данные тоста
        ViewGroup group = (ViewGroup) tst.getView();
        TextView messageTextView = (TextView) group.getChildAt(0);
        // Устанавливаем размер текста
        messageTextView.setTextSize(25);

        Bitmap icon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_action_name);

        // On API 26 and later the channel has to exist before a notification using CHANNEL_ID can
        // be posted.
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getApplicationContext().getResources().getString(R.string.alarm_on))
                .setContentText(alarm_time_view)
                .setSmallIcon(R.drawable.ic_action_name)
                .setLargeIcon(icon)
                .setContentIntent(pendingIntent)
                .build();
        // Promotes the service to the foreground with notification id 2; tapping the notification
        // opens MainActivity as the launcher would.
        startForeground(2, notification);

        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "asdfasdf");
        wakeLock.acquire();


        Intent serviceIntent = new Intent(getApplicationContext(), MusicServ.class);
        // Stops any MusicServ already playing, so arming doesn't leave music running.
        stopService(serviceIntent);

        // Example: at 22:30 with an alarm at 07:15 the next day, the delay is 8 h 45 min =
        // 31,500,000 ms, which is added to the current wall-clock time for RTC_WAKEUP.
        long delay = cal_alarm.getTime().getTime() - cal_now.getTime().getTime();
        Intent musicIntent = new Intent(this, MusicServ.class);
        musicIntent.putExtra("volume", volume);
        musicIntent.putExtra("lang", lang);
        musicIntent.putExtra("music_folder", music_folder);
        // Request code 0 with the MusicServ component identifies a single PendingIntent.
        // FLAG_UPDATE_CURRENT gives it the new volume, lang and folder, and cancel drops any
        // earlier schedule before set adds the new one.
        PendingIntent musicPendingIntent = PendingIntent.getService(this, 0, musicIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(musicPendingIntent);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, musicPendingIntent);

        // After a kill the system restarts the service and hands it this intent again, so the
        // alarm is scheduled anew with the same extras.
        return START_REDELIVER_INTENT;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Rebuilds a matching PendingIntent (same component and request code; extras aren't
        // compared), so cancel removes the wake-up scheduled in onStartCommand and disarms the
        // alarm.
        Intent musicIntent = new Intent(this, MusicServ.class);
        PendingIntent musicPendingIntent = PendingIntent.getService(this, 0, musicIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(musicPendingIntent);

        // Relies on onStartCommand having acquired the lock.
        wakeLock.release();
        stopSelf();
    }

    private static final String CHANNEL_ID = "66695";

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "Alarm Foreground Service Channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel serviceChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    //Calendar
    public void FuncCalendar() {
        // Example: at 22:30 with A_hour 7 and A_minute 15, cal_alarm is first today at 07:15:00;
        // that is not after now, so one day is added. At 06:00 it stays today. An exactly equal
        // time also moves to tomorrow.
        cal_now = Calendar.getInstance();
        cal_alarm = Calendar.getInstance();

        cal_alarm.set(Calendar.HOUR_OF_DAY, A_hour);
        cal_alarm.set(Calendar.MINUTE, A_minute);
        cal_alarm.set(Calendar.SECOND, 0);
        if (cal_now.getTime().getTime() >= cal_alarm.getTime().getTime())
            cal_alarm.add(Calendar.DATE, 1);

        int dayOfWeek = cal_alarm.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, matching the getShortWeekdays array, whose index
        // 0 is empty. MONTH runs from 0 to 11, matching getShortMonths. Names follow the default
        // locale set in onStartCommand.
        String DayOfWeek = new DateFormatSymbols().getShortWeekdays()[dayOfWeek];
        int month = cal_alarm.get(Calendar.MONTH);
        String Month = new DateFormatSymbols().getShortMonths()[month];

        DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        // Weekday, day of month, month and 24-hour time; both the toast and the notification show
        // this text.
        alarm_time_view = DayOfWeek + " " + cal_alarm.get(Calendar.DAY_OF_MONTH) + " " + Month
                + " " + timeFormat.format(cal_alarm.getTime());
    }
}
