/*
 * Opens the Main activity and finishes itself at once, so it only forwards to Main.
 */
package com.selrevan.home_radio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class HomeScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, Main.class));
        finish();
    }
}
