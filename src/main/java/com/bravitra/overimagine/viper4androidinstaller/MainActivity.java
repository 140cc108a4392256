/*
 * Hosts the two preference screens of the app: on a fresh start it adds the device-info fragment
 * and the install-options fragment to their containers in one transaction.
 */
package com.bravitra.overimagine.viper4androidinstaller;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Only on a fresh start, because after recreation the fragment manager restores both
        // fragments itself and adding them again would stack a second copy in each container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.info_container, Info_Fragment.newInstance(1))
                    .add(R.id.pref_container, Pref_Fragment.newInstance(2))
                    .commit();
        }
    }
}
