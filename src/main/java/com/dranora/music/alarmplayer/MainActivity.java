/*
 * Main alarm screen. It holds alarm hour, minute, volume and music folder in fields mirrored to
 * the "mysettings" preferences: load_cashe reads them into fields and views on create and resume,
 * and save_cashe writes them back on pause and after each edit. onCreate first sends the user to
 * Lang if no language is stored, and to GuideActv on the first run after that. Buttons start
 * AlarmService to arm, start MusicServ to test, stop both to disarm, open settings, or pick a
 * folder whose result arrives in onActivityResult.
 */
package com.dranora.music.alarmplayer;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Filled by FuncCalendar from A_hour and A_minute; used only to show the next alarm date.
     */
    Calendar cal_alarm, cal_now;
    int volume, A_hour, A_minute;
    String music_folder, lang;
    /**
     * tray_bool decides whether arming sends the task to the background; noob is true until the
     * guide has been shown once.
     */
    boolean tray_bool, noob;

    public static final String APP_PREFERENCES_A_hour = "A_hour";  // Часы
    public static final String APP_PREFERENCES_A_minute= "A_minute";  // Минуты
    public static final String APP_PREFERENCES_volume = "volume";  // Громкость
    public static final String APP_PREFERENCES_music_folder = "music_folder";  //Выбранная папка
    /**
     * The file and lang key match Lang's constants, so both screens share one stored language.
     */
    public static final String APP_PREFERENCES = "mysettings"; //путь к файлу кэша

    public static final String APP_PREFERENCES_tray_bool= "tray_bool"; // сворачивание в трей
    public static final String APP_PREFERENCES_lang= "lang";  //язык
    public static final String APP_PREFERENCES_noob= "noob";  //первый запуск

    private SharedPreferences mSettings;



    Button button_test, button_off, button_on, btn_sett, button_choise_mus, button_all_mus; // Тест будильника, выключить, включить
    TextView alarm_status_time, txt_folder; // Текст Время срабатывания будильника
    TextView time_alarm; //Время будильника
    SeekBar volume_bar; // Звук

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so values changed elsewhere are shown again when the user
        // returns.
        load_cashe();
    }

    /**
     * Requires mSettings and all views to be assigned, which is why onCreate calls it only after
     * the findViewById calls.
     */
    public void load_cashe(){
        A_hour = mSettings.getInt(APP_PREFERENCES_A_hour, 8);
        A_minute = mSettings.getInt(APP_PREFERENCES_A_minute, 0);
        // Only the minute is zero-padded: 7 and 5 display as "7:05", 13 and 30 as "13:30".
        if (A_minute<10)
            time_alarm.setText(A_hour + ":0" + A_minute);
        else
            time_alarm.setText(A_hour + ":" + A_minute);


        volume = mSettings.getInt(APP_PREFERENCES_volume, 100);
        //Громкость
        AudioManager audio = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // The stored volume is applied directly as the music stream's volume index. The bar's
        // maximum is set to the stream's maximum before the progress, so the bar uses the stream's
        // own range.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        volume_bar.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volume_bar.setProgress(volume);


        // null means no folder is chosen and music plays from all folders.
        music_folder = mSettings.getString(APP_PREFERENCES_music_folder, null);
        // Если папка не выбрана, то играем из всех папок
        if (music_folder==null) {
            txt_folder.setText(R.string.all_music);
        }
        else {
            txt_folder.setText("..." + music_folder + "...");
        }

        // Defaults to true, so arming hides the app unless the preference says otherwise.
        tray_bool = mSettings.getBoolean(APP_PREFERENCES_tray_bool, true);

        //Расчёт календаря
        FuncCalendar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        save_cashe();
    }

    /**
     * Writes only alarm time, volume and folder; lang and noob are written elsewhere. A null
     * music_folder passed to putString removes the key, so the next load falls back to null.
     */
    public void save_cashe(){
        //Записываем в кэш
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(APP_PREFERENCES_A_hour, A_hour);
        editor.putInt(APP_PREFERENCES_A_minute, A_minute);
        editor.putInt(APP_PREFERENCES_volume, volume);
        editor.putString(APP_PREFERENCES_music_folder, music_folder);
        editor.apply();

        //Расчёт календаря
        FuncCalendar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //путь к файлу кэша
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        //проверка языка
        lang = mSettings.getString(APP_PREFERENCES_lang, "0");


        // finish() doesn't return from onCreate, so the rest of setup still runs for this instance
        // before it closes.
        if (lang.equals("0")) {
            Intent intent = new Intent(this, Lang.class); //вызываем выбор языка
            startActivity(intent);
            finish();
        }
        else {
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            Configuration configuration = new Configuration();
            configuration.locale = locale;
            // Updating the resources before setContentView makes the layout inflate its strings in
            // the chosen language.
            getBaseContext().getResources().updateConfiguration(configuration, null);
        }


        //проверка на новичка + проверка языка
        noob = mSettings.getBoolean(APP_PREFERENCES_noob, true);
        // The lang check keeps the guide from opening before a language exists, giving the
        // first-run order Lang, then MainActivity, then GuideActv. The flag is cleared before
        // launching, so the guide appears only once.
        if (noob && !lang.equals("0")) {
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putBoolean(APP_PREFERENCES_noob, false);
            editor.apply();

            Intent intent = new Intent(this, GuideActv.class); //вызываем руководство
            startActivity(intent);
            finish();
        }


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        time_alarm = findViewById(R.id.time_alarm);                   //Время будильника
        volume_bar = findViewById(R.id.volume_bar);                   //Громкость
        button_test = findViewById(R.id.button_test);                 //Тест будильника
        button_off = findViewById(R.id.button_off);                   //Выключить
        alarm_status_time = findViewById(R.id.alarm_status_time);     //Время для сообщения

        button_on = findViewById(R.id.button_on);                     //Включить
        btn_sett = findViewById(R.id.btn_sett);                       //Настройки

        button_choise_mus = findViewById(R.id.button_choise_mus);     //Выбор папки
        button_all_mus = findViewById(R.id.button_all_mus);           //Играть из всех
        txt_folder = findViewById(R.id.txt_folder);                   //Выбранная папка



        load_cashe();






        //-------------------------------ДЕЙСТВИЯ-------------------------//

        //ВЫБОР ВРЕМЕНИ БУДИЛЬНИКА --------------------------------------
        time_alarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerDialog mTimePicker;
                // The picker opens at the current alarm time in 24-hour mode; the chosen time is
                // saved immediately and the shown date is recomputed.
                mTimePicker = new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        A_hour = selectedHour;
                        A_minute = selectedMinute;
                        if (A_minute<10)
                            time_alarm.setText(selectedHour + ":0" + selectedMinute);
                        else
                            time_alarm.setText(selectedHour + ":" + selectedMinute);
                        save_cashe();
                    }
                }, A_hour, A_minute, true);//Yes 24 hour time
                mTimePicker.setTitle(R.string.time_select);
                mTimePicker.show();
            }
        });
        //----------------------------КОНЕЦ ВЫБОРА ВРЕМЕНИ-----------------//


        button_test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent serviceIntent = new Intent(getApplicationContext(), MusicServ.class);
                serviceIntent.putExtra("volume", volume);
                // The block extra is passed to MusicServ as false.
                serviceIntent.putExtra("block", false);
                serviceIntent.putExtra("lang", lang);
                serviceIntent.putExtra("music_folder", music_folder);
                // Stopping first makes a running MusicServ restart with these extras instead of
                // keeping its old ones.
                stopService(serviceIntent);
                // ContextCompat calls startForegroundService on API 26 and later and startService
                // below that.
                ContextCompat.startForegroundService(getApplicationContext(), serviceIntent);
            }
        });




        button_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //-----Выключить музыкальный проигрыватель
                Intent serviceIntent = new Intent(getApplicationContext(), MusicServ.class);
                stopService(serviceIntent);
                //-----Выключить будильник
                Intent alarmIntent = new Intent(getApplicationContext(), AlarmService.class);
                // Stopping AlarmService runs its onDestroy, which cancels the scheduled MusicServ
                // start and releases its wake lock.
                stopService(alarmIntent);
            }
        });
        button_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent alarmIntent = new Intent(getApplicationContext(), AlarmService.class);
                alarmIntent.putExtra("A_hour", A_hour);
                alarmIntent.putExtra("A_minute", A_minute);
                alarmIntent.putExtra("volume", volume);
                alarmIntent.putExtra("lang", lang);
                alarmIntent.putExtra("music_folder", music_folder);
                // Stopping first makes AlarmService run onDestroy and then a fresh onStartCommand,
                // so the alarm is rescheduled with the current settings.
                stopService(alarmIntent);
                ContextCompat.startForegroundService(getApplicationContext(), alarmIntent);

                if (tray_bool)
                    onBackPressed(); // сворачивание приложения
            }
        });


        //Регулировка громкости
        volume_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                AudioManager audio = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                // Applies the volume live while dragging; the field and preferences are updated
                // only when the touch ends.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
                AudioManager audio = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                // Re-reads the stream maximum in case it has changed since load_cashe.
                volume_bar.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                volume = seek.getProgress();
                save_cashe();
            }
        });



        // Настройки
        btn_sett.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SetingActv.class); //вызываем настройки
                startActivity(intent);
                // The current settings are saved by onPause as this activity goes away.
                finish();
            }
        });



        //Выбор папки с музыкой
        button_choise_mus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent chooseFile;
                Intent intent;
                // Asks the system to pick a directory tree; the result comes back to
                // onActivityResult under REQUEST_CODE.
                chooseFile = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                chooseFile.addCategory(Intent.CATEGORY_DEFAULT);
                intent = Intent.createChooser(chooseFile, "");
                startActivityForResult(intent, REQUEST_CODE);
            }
        });

        //Выбор - Все папки
        button_all_mus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saving null removes the stored folder, and reloading then shows the "all music"
                // label.
                music_folder = null;
                save_cashe();
                load_cashe();
            }
        });










        //Разрешение на чтение хранилища
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                }
                // The result comes back under MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE;
                // onCreate continues without waiting for it.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }
        }
    }




    //--------МЕСТО ДЛЯ ОПРЕДЕЛЕНИЙ И СОЗДАНИЙ--------//


    //Вычисление даты будильника от часов и минут
    public void FuncCalendar(){
        //calendar
        cal_now = Calendar.getInstance();
        // Same rollover rule as AlarmService.FuncCalendar: a time not after now moves to tomorrow.
        // For example, at 22:30 an alarm at 07:15 shows tomorrow's date.
        cal_alarm = Calendar.getInstance();

        cal_alarm.set(Calendar.HOUR_OF_DAY, A_hour);
        cal_alarm.set(Calendar.MINUTE, A_minute);
        cal_alarm.set(Calendar.SECOND, 0);

        if (cal_now.getTime().getTime() >= cal_alarm.getTime().getTime())
            cal_alarm.add(Calendar.DATE, 1);


        int dayOfWeek = cal_alarm.get(Calendar.DAY_OF_WEEK);
        String DayOfWeek = new DateFormatSymbols().getShortWeekdays()[dayOfWeek];
        int month = cal_alarm.get(Calendar.MONTH);
        String Month = new DateFormatSymbols().getShortMonths()[month];
        // Shows only weekday, day and month; the time itself is shown in time_alarm.
        String alarm_time_view = DayOfWeek + " " + cal_alarm.get(Calendar.DAY_OF_MONTH) + " "+ Month;
        alarm_status_time.setText(alarm_time_view); //Вывод времени на экран
    }

    //Коды для разных разрешений
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 888;
    /**
     * Matched in onActivityResult to recognise the folder picker's result.
     */
    private static final int REQUEST_CODE = 555;



    //Выбор папки---------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves the folder unchanged.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            try {
                String path = uri.getPath();
                String[] path_parts = path.split(":");
                // Keeps the part after the first colon, e.g. a tree path "/tree/primary:Music"
                // gives "Music". A path with no colon, or a null URI, throws and is caught,
                // falling back to null (all music).
                music_folder = path_parts[1];
            }
            catch (Exception e){
                music_folder = null;
            }
            // Save then load stores the choice and refreshes the folder label.
            save_cashe();
            load_cashe();
        }
    }



    @Override
    public void onBackPressed() {
        // Keeps the activity alive in the background instead of finishing it, so Back behaves like
        // Home.
        moveTaskToBack(true);
    }
}
