/*
 * Stand-in for android.support.v4.preference.PreferenceFragment, which no served package holds.
 * It hands on to the served com.github.machinarius.preferencefragment.PreferenceFragment and adds
 * only the two background setters that the app's Preference calls.
 */
package android.support.v4.preference;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

public abstract class PreferenceFragment extends com.github.machinarius.preferencefragment.PreferenceFragment {

    private Drawable backgroundList;
    private Drawable backgroundPreference;

    /** Background of the preference list; kept until the view exists. */
    public void setBackgroundList(Drawable drawable) {
        backgroundList = drawable;
    }

    /** Background of the fragment's own view; kept until the view exists. */
    public void setBackgroundPreference(Drawable drawable) {
        backgroundPreference = drawable;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundDrawable(backgroundPreference);
        getListView().setBackgroundDrawable(backgroundList);
    }
}
