package ru.dorrolor.collegeschedule;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's entry screen, opened by the launcher and by a tap on the widget.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
