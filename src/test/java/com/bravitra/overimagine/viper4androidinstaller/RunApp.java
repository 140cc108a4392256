/*
 * Runs the app on the desktop: it starts MainActivity under Robolectric and prints each row of the
 * info screen, then the install screen, as title and summary, with a blank line after each screen.
 */
package com.bravitra.overimagine.viper4androidinstaller;

import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: does the host's part, starting MainActivity, and prints both screens. Run with mvn -q test -Dtest=RunApp. */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        for (int id : new int[]{R.id.info_container, R.id.pref_container}) {
            // Only top-level preferences are walked, so a category prints as one row and the rows
            // inside it are not printed.
            PreferenceScreen screen = ((PreferenceFragment) activity.getFragmentManager().findFragmentById(id)).getPreferenceScreen();
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                System.out.println(screen.getPreference(i).getTitle() + ": " + screen.getPreference(i).getSummary());
            }
            System.out.println();
        }
    }
}
