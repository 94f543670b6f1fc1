/*
 * The entry activity: on creation it starts AudioCacheService with the START action and wires two
 * buttons, each calling runIntent with this activity on a new Market42135 or Market42136 object.
 */
package com.briravia.chabasouad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher: starts the audio cache and opens the two store pages.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Starting a service that is already running delivers another onStartCommand rather than a
        // second instance, so recreating the activity repeats START.
        startService(new Intent(this, AudioCacheService.class).setAction("com.briravia.chabasouad.AudioCache.action.START"));
        findViewById(R.id.open_app_page).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                new Market42135().runIntent(MainActivity.this);
            }
        });
        findViewById(R.id.open_developer_page).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                new Market42136().runIntent(MainActivity.this);
            }
        });
    }
}
