/*
 * Shows a settings screen whose buttons open the alarm, guide and language screens, start a
 * feedback email, or toggle one tray flag. The flag is kept in private shared preferences: it is
 * read into tray_bool when the screen is created and on every resume, and written back on every
 * pause and right after each toggle. The tray button's label is rebuilt from the flag after each
 * read, so the label and the stored value stay in step.
 */
package com.dranora.music.alarmplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class SetingActv extends AppCompatActivity {

    Button btn_go_alarm, feedback_btn, btn_guide, go_lang, tray;

    public static final String APP_PREFERENCES = "mysettings";
    public static final String APP_PREFERENCES_tray_bool = "tray_bool";

    /**
     * In-memory copy of the stored tray flag; it reads as true when nothing has been stored yet.
     */
    boolean tray_bool;
    private SharedPreferences mSettings;


    @Override
    protected void onResume() {
        super.onResume();

        // Re-reads the flag each time the screen returns, so the label matches whatever is stored.
        load_cashe();

    }

    /**
     * Builds the label as the tray text, four spaces, then the on or off text. It needs mSettings
     * and tray, which onCreate sets before its first call.
     */
    public void load_cashe() {
        tray_bool = mSettings.getBoolean(APP_PREFERENCES_tray_bool, true);
        String str = getResources().getString(R.string.tray) + "    ";
        if(tray_bool)
            str += getResources().getString(R.string.on);
        else
            str += getResources().getString(R.string.off);
        tray.setText(str);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause keeps the flag when the user leaves this screen by any route.
        save_cashe();
    }

    public void save_cashe() {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean(APP_PREFERENCES_tray_bool, tray_bool);
        // apply writes in the background, so the click handler and onPause do not wait on disk.
        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before setup ends so the load_cashe call at the end of onCreate has preferences to
        // read.
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seting_actv);

        btn_go_alarm = findViewById(R.id.btn_go_alarm);
        feedback_btn = findViewById(R.id.feedback_btn);
        btn_guide = findViewById(R.id.btn_guide);
        go_lang = findViewById(R.id.go_lang);
        tray = findViewById(R.id.tray);

        // Each navigation button finishes this screen after starting the next one, so Back does
        // not return here.
        btn_go_alarm.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(SetingActv.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        feedback_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String to = "feedback@mail.example";
                String subject =  getString(R.string.mail_subj);
                String message =  getString(R.string.mail_text);

                // ACTION_SEND with the message/rfc822 type, shown through a chooser, lets the user
                // pick a mail app to send the prefilled message.
                Intent email = new Intent(Intent.ACTION_SEND);
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                email.putExtra(Intent.EXTRA_SUBJECT, subject);
                email.putExtra(Intent.EXTRA_TEXT, message);

                //здесь указываем письмо,чтобы было указано, что именно его хочет отправить пользователь
                email.setType("message/rfc822");

                //отправляем
                startActivity(Intent.createChooser(email, getString(R.string.mail_app) ));
            }
        });

        btn_guide.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(SetingActv.this, GuideActv.class);
                startActivity(intent);
                finish();
            }
        });

        go_lang.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(SetingActv.this, Lang.class);
                startActivity(intent);
                finish();
            }
        });

        tray.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder bl = new AlertDialog.Builder(SetingActv.this);
                bl.setMessage(R.string.tray_message)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                AlertDialog alrt = bl.create();
                alrt.show();

                // The flag flips as soon as the button is tapped; the dialog does not change the
                // outcome. If the flag was true, false is stored and the label then shows the off
                // text.
                tray_bool=!tray_bool;

                save_cashe();
                load_cashe();
            }
        });


        load_cashe();

    }

}
