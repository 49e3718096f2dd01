/*
 * Alarm screen shown above the lock screen while MusicServ plays; it holds a CPU wake lock from
 * creation until destruction and offers one Off button that stops the service. The back key never
 * closes it; it only sends the whole task to the background.
 */
package com.dranora.music.alarmplayer;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

public class WakeUpActiv extends AppCompatActivity {

    /**
     * Partial wake lock acquired in onCreate and released in onDestroy, one per activity instance.
     */
    PowerManager.WakeLock wake;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wake_up);

        KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
        km.newKeyguardLock("keyguard");

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        wake.acquire();


        // These flags turn the screen on and keep it on with this activity above the keyguard, so
        // Off is reachable without unlocking.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        |WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        |WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        |WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                        |WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);


        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);

        Button off = findViewById(R.id.off);

        off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Off silences the alarm: the music service stops, then the screen closes.
                stopService(new Intent(getApplicationContext(), MusicServ.class));
                finish();
                // After finish, the overridden back handler moves the task behind other apps
                // rather than closing anything.
                onBackPressed();

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        wake.release();
    }

    @Override
    public void onBackPressed() {
        // Passing true moves the task back even when this activity is not its root.
        moveTaskToBack(true);
    }

}
