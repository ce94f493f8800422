/*
 * Shows the video-call settings screen. The activity places a preference fragment in its content
 * area and finishes when Up is pressed. The fragment keeps its values in a private named
 * SharedPreferences file, loads the settings XML, and binds each list preference so its summary
 * shows the chosen value. For the max video bitrate and start audio bitrate lists, choosing the
 * default disables the matching free-text value field, and each value field shows its text
 * followed by kbps.
 */
package com.zendavel.videocall;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

public class SettingActivity extends AppCompatActivity {

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();

        SettingsFragment fragment = SettingsFragment.newInstance();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already in the content container, such as one restored
        // after recreation, before it inserts the new one.
        ft.replace(android.R.id.content, fragment);
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up button enabled in setupActionBar. Finishing pops this
        // activity off the stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        private SharedPreferences preferences;

        static SettingsFragment newInstance() {
            return new SettingsFragment();
        }

        /**
         * Sets the starting enabled state of a value field from the stored list choice. A stored
         * value equal to defaultValue, or no stored value at all, disables the field; any other
         * choice enables it. It runs once at creation, and the list listeners keep the state in
         * step afterwards. The preferences field must already be assigned.
         */
        private void syncEditPreference(String valueKey, String listKey, String defaultValue) {
            EditTextPreference valuePref = findPreference(valueKey);
            String currentValue = preferences.getString(listKey, defaultValue);
            if (currentValue.equals(defaultValue)) {
                valuePref.setEnabled(false);
            } else {
                valuePref.setEnabled(true);
            }
        }

        private void setupStartAudioBitrate() {
            String key = getString(R.string.pref_start_audio_bitrate_key);
            String defaultValue = getString(R.string.pref_start_audio_bitrate_default);

            ListPreference listPreference = findPreference(key);
            String currentValue = preferences.getString(key, defaultValue);
            listPreference.setValue(currentValue);
            listPreference.setSummary(currentValue);

            // The listener runs before the new value is stored, so it compares newValue rather
            // than reading preferences. Returning true lets the change be saved.
            listPreference.setOnPreferenceChangeListener((pref, newValue) -> {
                String value = newValue.toString();
                pref.setSummary(value);

                EditTextPreference valuePref = findPreference(getString(R.string.pref_start_audio_bitrate_value_key));
                if (value.equals(defaultValue)) {
                    valuePref.setEnabled(false);
                } else {
                    valuePref.setEnabled(true);
                }

                return true;
            });
        }

        /**
         * Shows the stored value, or the default when nothing is stored, as the summary and keeps
         * it updated on later changes. listPreference must be non-null, which means its key must
         * be present in the settings XML.
         */
        private void bindListPreference(String key, String defaultValue, ListPreference listPreference) {
            String currentValue = preferences.getString(key, defaultValue);
            listPreference.setValue(currentValue);
            listPreference.setSummary(currentValue);

            listPreference.setOnPreferenceChangeListener((pref, newValue) -> {
                String value = newValue.toString();
                pref.setSummary(value);
                return true;
            });
        }

        private void setupMaxVideoBitrate() {
            String key = getString(R.string.pref_max_video_bitrate_key);
            String defaultValue = getString(R.string.pref_max_video_bitrate_default);

            ListPreference listPreference = findPreference(key);
            String currentValue = preferences.getString(key, defaultValue);
            listPreference.setValue(currentValue);
            listPreference.setSummary(currentValue);

            // Works the same way as setupStartAudioBitrate, but for the video bitrate list and its
            // value field.
            listPreference.setOnPreferenceChangeListener((pref, newValue) -> {
                String value = newValue.toString();
                pref.setSummary(value);

                EditTextPreference valuePref = findPreference(getString(R.string.pref_max_video_bitrate_value_key));
                if (value.equals(defaultValue)) {
                    valuePref.setEnabled(false);
                } else {
                    valuePref.setEnabled(true);
                }

                return true;
            });
        }

        private void bindStartAudioBitrateValue() {
            String key = getString(R.string.pref_start_audio_bitrate_value_key);

            // With nothing stored the summary reads " kbps"; a stored "64" shows "64 kbps". Only
            // the summary gets the unit, and the stored text stays bare.
            EditTextPreference editTextPreference = findPreference(key);
            String currentValue = preferences.getString(key, "");
            editTextPreference.setSummary(currentValue+" kbps");

            editTextPreference.setOnPreferenceChangeListener((pref, newValue) -> {
                String value = newValue.toString()+" kbps";
                pref.setSummary(value);

                return true;
            });
        }

        /**
         * Binds the summary the same way as bindStartAudioBitrateValue, for the max video bitrate
         * value field.
         */
        private void bindMaxVideoBitrateValue() {
            String key = getString(R.string.pref_max_video_bitrate_value_key);

            EditTextPreference editTextPreference = findPreference(key);
            String currentValue = preferences.getString(key, "");
            editTextPreference.setSummary(currentValue+" kbps");

            editTextPreference.setOnPreferenceChangeListener((pref, newValue) -> {
                String value = newValue.toString()+" kbps";
                pref.setSummary(value);

                return true;
            });
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The file name and mode are set before getSharedPreferences is called and before the
            // XML is inflated, so reads, defaults and later writes all go to this named file.
            PreferenceManager preferenceManager = getPreferenceManager();
            preferenceManager.setSharedPreferencesName("com.zendavel.videocall.room.prefs");
            preferenceManager.setSharedPreferencesMode(Activity.MODE_PRIVATE);
            preferences = preferenceManager.getSharedPreferences();

            // Every findPreference call below depends on this inflation having already run.
            addPreferencesFromResource(R.xml.settings);

            String key = getString(R.string.pref_resolution_key);
            String value = getString(R.string.pref_resolution_default);
            ListPreference listPreference = findPreference(key);
            bindListPreference(key, value, listPreference);

            key = getString(R.string.pref_fps_key);
            value = getString(R.string.pref_fps_default);
            listPreference = findPreference(key);
            bindListPreference(key, value, listPreference);

            // The order here is the listener first, then the starting enabled state from the
            // stored choice, then the value field's summary. The same order is used again for the
            // start audio bitrate.
            setupMaxVideoBitrate();
            key = getString(R.string.pref_max_video_bitrate_key);
            value = getString(R.string.pref_max_video_bitrate_default);
            String valueKey = getString(R.string.pref_max_video_bitrate_value_key);
            syncEditPreference(valueKey, key, value);
            bindMaxVideoBitrateValue();

            key = getString(R.string.pref_video_codec_key);
            value = getString(R.string.pref_video_codec_default);
            listPreference = findPreference(key);
            bindListPreference(key, value, listPreference);

            key = getString(R.string.pref_degradation_preference_key);
            value = getString(R.string.pref_degradation_preference_default);
            listPreference = findPreference(key);
            bindListPreference(key, value, listPreference);

            setupStartAudioBitrate();
            key = getString(R.string.pref_start_audio_bitrate_key);
            value = getString(R.string.pref_start_audio_bitrate_default);
            valueKey = getString(R.string.pref_start_audio_bitrate_value_key);
            syncEditPreference(valueKey, key, value);
            bindStartAudioBitrateValue();

            key = getString(R.string.pref_audio_codec_key);
            value = getString(R.string.pref_audio_codec_default);
            listPreference = findPreference(key);
            bindListPreference(key, value, listPreference);

            // The version summary is a literal string set here.
            findPreference("room_sdk_version_key").setSummary("2.2.22");
        }
    }
}
