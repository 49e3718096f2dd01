/*
 * Lets the user choose the app language from six buttons. Each button passes its two-letter code
 * to setLang, which stores it in the shared preferences, starts MainActivity and closes this
 * screen. MainActivity opens this screen whenever no language is stored yet, so this is where the
 * first run begins.
 */
package com.dranora.music.alarmplayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class Lang extends AppCompatActivity {

    /**
     * Same preferences file and key as MainActivity's constants, so the value written here is the
     * one MainActivity reads on its next start.
     */
    public static final String APP_PREFERENCES = "mysettings"; //путь
    public static final String APP_PREFERENCES_lang= "lang";  //язык

    private SharedPreferences mSettings;

    Button rus, eng, france, german, span, ital;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //путь к файлу кэша
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lang);

        rus = findViewById(R.id.rus);               //Русский
        eng = findViewById(R.id.eng);               //Английский
        france = findViewById(R.id.france);         //Французский
        german = findViewById(R.id.german);         //Немецкий
        span = findViewById(R.id.span);             //Испанский
        ital = findViewById(R.id.ital);             //Итальянский

        rus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The codes are ISO 639 language codes, which MainActivity and AlarmService pass
                // to new Locale.
                setLang("ru");//Русский
            }
        });

        eng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLang("en");//Английский
            }
        });

        france.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLang("fr");//Французский
            }
        });

        german.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLang("de");//Немецкий
            }
        });

        span.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLang("es");//Испанский
            }
        });

        ital.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLang("it");//Итальянский
            }
        });
    }

    public void setLang(String lang) {
        //Записываем в кэш
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(APP_PREFERENCES_lang, lang);
        editor.apply();


        Intent intent = new Intent(Lang.this, MainActivity.class); //вызываем главную активность
        startActivity(intent);
        // Finishing removes the picker from the back stack, so Back doesn't return to it.
        finish();
    }
}
