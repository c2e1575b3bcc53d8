/*
 * Builds the settings screen from the "popinfo_prefs" XML resource, then wires handlers onto known
 * preference keys and removes items that meta-data flags or stored flags turn off. The push,
 * location and location-mode handlers send the change through PopinfoSettingUtils and return
 * false, so the screen only updates in the async callback once the call reports success.
 * Subclasses hear about boolean changes through onPreferenceChanged, and rejected interval input
 * through onInputErrorMethod. Categories left empty by the removals are dropped at the end.
 */
package jp.quavalor.popinfo.sdk.baseui;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.widget.Toast;

import jp.quavalor.popinfo.sdk.PopinfoSettingUtils;
import jp.quavalor.popinfo.sdk.PopinfoUiUtils;
import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.DialogFactory;
import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.common.SdkUtils;
import jp.quavalor.popinfo.sdk.events.PopinfoRegistrar;

/**
 * 基本の設定画面を作成するクラスです。
 * アプリ独自の設定を追加する場合は、継承してください。
 */
@SuppressWarnings("deprecation")
public class PopinfoBaseSettings extends PreferenceActivity {

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        // A subclass that overrides onCreate and calls super gets the base items first; anything
        // it adds afterwards is not covered by the empty-category cleanup at the end of this
        // method.
        defaultPrefsSetting();
    }

    /**
     * Each lookup below is null-checked, so a resource that lacks a key just skips that step; all
     * removals run before the final loop so that categories they empty are caught.
     */
    protected final void defaultPrefsSetting() {
        final String POPINFO_PREFS = "popinfo_prefs";

        // 設定ファイルの読み込み
        addPreferencesFromResource(SdkUtils.getResourceId(this, POPINFO_PREFS, "xml"));

        // プッシュ配信ON/OFF
        final Preference enabledPref = findPreference("popinfo_enabled");
        if (enabledPref != null) {
            // Returning false below stops the framework from storing the new value at once; the
            // checkbox is set only if the async call reports true, so a failed request leaves the
            // old state on screen.
            enabledPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    PopinfoSettingUtils.setPushEnabled(PopinfoBaseSettings.this, (Boolean) newValue, new PopinfoAsyncCallback<Boolean>() {
                        @Override
                        public void onResponse(final Boolean result) {
                            if (!result) {
                                return;
                            }
                            // The subclass hook gets "push_enabled", not the preference key
                            // "popinfo_enabled", and only after a successful call.
                            onPreferenceChanged("push_enabled", (Boolean) newValue);

                            // setChecked stores the value without calling the change listener
                            // again, so this does not send a second request.
                            if (preference instanceof CheckBoxPreference) {
                                ((CheckBoxPreference) preference).setChecked((Boolean) newValue);
                            }
                        }
                    });

                    return false;
                }
            });
        }

        // 情報取得の間隔
        final Preference getinfoIntervalPref = findPreference("popinfo_getinfo_interval");
        if (getinfoIntervalPref != null) {
            // The field initializer ran at construction, so mNumberChangeListener is already set
            // here; it rejects anything but a positive integer.
            getinfoIntervalPref.setOnPreferenceChangeListener(mNumberChangeListener);

            // ポーリングモードでないか、C2DMが使えるときは消す
            if (!MetaDataReader.usesPollingMode(this) || PopinfoPrefs.getBoolean(this, "popinfo_c2dm_available")) {
                PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("popinfo_settings");
                if (getinfoIntervalPref != null && preferenceCategory != null) {
                    preferenceCategory.removePreference(getinfoIntervalPref);
                }
            }
        }

        // セグメント設定の起動
        Preference segmentSettingsPref = findPreference("popinfo_segment_settings");
        if (segmentSettingsPref != null) {
            // With the POPINFO_SHOW_SEGMENT_SETTINGS flag the item opens segment settings on
            // click; without it the item is removed from the "popinfo_about" category.
            if (MetaDataReader.getMetaBoolean(this, "POPINFO_SHOW_SEGMENT_SETTINGS")) {
                segmentSettingsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                                                                     @Override
                                                                     public boolean onPreferenceClick(final Preference preference) {
                                                                         // Segment settings are opened only once a popinfo id
                                                                         // exists; otherwise DialogFactory is asked for
                                                                         // dialog 11.
                                                                         if (PopinfoRegistrar.hasPopinfoId(PopinfoBaseSettings.this)) {
                                                                             PopinfoUiUtils.showSegmentSettings(PopinfoBaseSettings.this);
                                                                         } else {
                                                                             DialogFactory.createDialog(PopinfoBaseSettings.this, 11);
                                                                         }
                                                                         // True marks the click as handled.
                                                                         return true;
                                                                     }
                                                                 }
                );

            } else {
                PreferenceCategory aboutCategory = (PreferenceCategory) findPreference("popinfo_about");
                if (aboutCategory != null) {
                    aboutCategory.removePreference(segmentSettingsPref);
                }
            }
        }

        // ロック画面に表示ON/OFF
        if (!MetaDataReader.getMetaBoolean(this, "POPINFO_SHOW_ON_LOCKSCREEN")) {
            final Preference showOnLockScreenEnabledPref = findPreference("popinfo_show_on_lockscreen_enabled");
            final PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("popinfo_receive");
            if (showOnLockScreenEnabledPref != null && preferenceCategory != null) {
                preferenceCategory.removePreference(showOnLockScreenEnabledPref);
            }
        }

        // 位置情報の有効化ON/OFF
        if (!MetaDataReader.usesLocation(this)) {
            final Preference locationPref = findPreference("popinfo_location");
            if (locationPref != null) {
                getPreferenceScreen().removePreference(locationPref);
            }
        } else {
            final Preference locationEnabledPref = findPreference("popinfo_location_enabled");
            if (locationEnabledPref != null) {
                locationEnabledPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                        PopinfoSettingUtils.setLocationEnabled(PopinfoBaseSettings.this, (Boolean) newValue, new PopinfoAsyncCallback<Boolean>() {
                            @Override
                            public void onResponse(final Boolean result) {
                                if (!result) {
                                    return;
                                }

                                // Passed to the subclass hook as "location_enabled", only after a
                                // successful call.
                                onPreferenceChanged("location_enabled", ((Boolean) newValue));

                                if (preference instanceof CheckBoxPreference) {
                                    ((CheckBoxPreference) preference).setChecked((Boolean) newValue);
                                }
                            }
                        });
                        return false;
                    }
                });
            }

            // 位置情報の取得方式
            final Preference locationModePref = findPreference("popinfo_location_mode");
            if (locationModePref != null) {
                locationModePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                        // The value arrives as a String, as a ListPreference supplies it, and is
                        // passed unchanged as the location source.
                        PopinfoSettingUtils.setLocationSource(PopinfoBaseSettings.this, (String) newValue, new PopinfoAsyncCallback<Boolean>() {
                            @Override
                            public void onResponse(final Boolean result) {
                                if (!result) {
                                    return;
                                }

                                // Only the list's stored value is updated here;
                                // onPreferenceChanged is not called, since it takes booleans only.
                                if (preference instanceof ListPreference) {
                                    ((ListPreference) preference).setValue(newValue.toString());
                                }
                            }
                        });
                        return false;
                    }
                });
            }
        }

        // トークンの確認
        final Preference aboutTokenPref = findPreference("popinfo_about_token");
        if (aboutTokenPref != null) {
            aboutTokenPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // A click only opens dialog 12 from DialogFactory; nothing is stored.
                    DialogFactory.createDialog(PopinfoBaseSettings.this, 12);

                    return true;
                }
            });
        }

        // 空になったカテゴリを消す
        for (int i = getPreferenceScreen().getPreferenceCount() - 1; i >= 0; i--) {
            Preference preference = getPreferenceScreen().getPreference(i);
            if (preference instanceof PreferenceCategory) {
                if (((PreferenceCategory) preference).getPreferenceCount() == 0) {
                    getPreferenceScreen().removePreference(preference);
                }
            }
        }
    }

    /**
     * 数値以外が入力された場合の処理
     */
    protected void onInputErrorMethod() {
        // デフォルトではToastでエラーを表示する
        Toast.makeText(this, SdkUtils.getStringResource(this, "popinfo_settings_invalid_number"), Toast.LENGTH_SHORT).show();
    }

    /**
     * プリファレンスが変更された時に呼ばれるメソッド。
     * true, falseを変更した場合はpreferenceに対応するキーが渡されます。
     * アプリ固有の処理を追加する場合はオーバーライドしてください。
     *
     * @param key     プリファレンスキー
     * @param newBool 変更後の値
     */
    protected void onPreferenceChanged(final String key, final boolean newBool) {
        // do nothing
    }

    /**
     * 正の整数以外の入力を拒否するリスナー
     */
    protected Preference.OnPreferenceChangeListener mNumberChangeListener = new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(final Preference preference,
                                          final Object newValue) {
            // The first digit must be 1–9, so "30" passes while "0", "007", "-5", "1.5" and the
            // empty string fail; there is no upper bound on length.
            boolean result = newValue.toString().matches("^[1-9][0-9]*$");

            if (result) {
                return true;
            }
            // Rejected input is reported through the overridable hook and false keeps the stored
            // value unchanged.
            onInputErrorMethod();
            return false;
        }
    };

    @Override
    protected void onPause() {
        // Only calls super; kept as an override point for subclasses.
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Only calls super; kept as an override point for subclasses.
        super.onResume();
    }

}
