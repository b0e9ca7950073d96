/*
 * Stand-in for the support library's AppCompatActivity (not served by a registry here): the
 * framework's Activity, whose own action bar takes the toolbar.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
