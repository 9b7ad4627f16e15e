/*
 * Builds the settings screen as a support-library preference fragment: it passes two drawables to
 * the fragment's background setters, then loads the entries from the pref XML.
 */
package ru.elrefen.clearonetouchlite;

import android.os.Bundle;
import android.support.v4.preference.PreferenceFragment;

public class Preference extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackgroundList(getResources().getDrawable(R.drawable.rounded_edittext));
        setBackgroundPreference(getResources().getDrawable(R.drawable.background_2));
        addPreferencesFromResource(R.xml.pref);
    }

}
