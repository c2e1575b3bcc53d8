/*
 * Tests the SDK settings screen as the system's notification preferences open it. The screen must
 * resolve through the manifest, and each change goes through the preference's change listener to
 * the stub server before the stored value moves. change() stands in for a user edit and idles the
 * main looper, so the server round trip and any dialog are done before assertions. Cases cover the
 * push and location switches, the location mode list, number validation, the token and segment
 * entries, and the dialogs shown before agreement or registration.
 */
package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;

import java.util.List;

import jp.quavalor.popinfo.sdk.baseui.PopinfoBaseSettings;
import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.common.SdkUtils;
import jp.quavalor.popinfo.sdk.events.PopinfoSettings;
import jp.quavalor.popinfo.sdk.ui.PopinfoSegment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.host.AppHost;

/**
 * The screen is built on android.preference classes, which the platform deprecates.
 */
@SuppressWarnings("deprecation")
public class SettingsTest extends PopinfoTestBase {

    /** The screen as the system's notification settings for the app open it. */
    private PopinfoBaseSettings open() {
        // Resolving this intent checks that the manifest routes it to PopinfoBaseSettings. The
        // resolved class is then set explicitly so that Robolectric builds that activity.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES)
                .setPackage(app.getPackageName());
        ActivityInfo screen = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertEquals(PopinfoBaseSettings.class.getName(), screen.name);
        return Robolectric.buildActivity(PopinfoBaseSettings.class, intent.setClassName(screen.packageName, screen.name))
                .setup().get();
    }

    /** The user changes a setting on the screen. */
    private static boolean change(PopinfoBaseSettings settings, String key, Object value) {
        Preference preference = settings.findPreference(key);
        // Calls the listener as the preference would. The result tells whether the preference
        // keeps the new value, and it is false for input such as "abc" as an interval.
        boolean accepted = preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
        // Without idling, the listener's posted work and dialogs would not have finished when the
        // caller asserts.
        ShadowLooper.idleMainLooper();
        return accepted;
    }

    private JSONObject lastUpdate() {
        List<JSONObject> updates = server.received("users/update");
        // Only the newest users/update matters. This throws IndexOutOfBoundsException if none was
        // sent.
        return updates.get(updates.size() - 1);
    }

    private static String latestDialogMessage() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void pushSettingIsKeptOnlyOnceTheServerAccepts() throws Exception {
        String popinfoId = registeredDevice();
        PopinfoBaseSettings settings = open();
        CheckBoxPreference push = (CheckBoxPreference) settings.findPreference("popinfo_enabled");

        // Accepted case: the update carries false, and both the pref and the checkbox follow.
        change(settings, "popinfo_enabled", false);
        assertFalse(lastUpdate().getBoolean("push_enabled"));
        assertFalse(PopinfoPrefs.getBoolean(app, "popinfo_enabled"));
        assertFalse(push.isChecked());

        // refused: woken up elsewhere since; the old value stays and the SDK asks for the server time
        server.user(popinfoId).put("latest_wakeup_time", String.valueOf(System.currentTimeMillis() + 60000));
        change(settings, "popinfo_enabled", true);
        assertFalse(PopinfoPrefs.getBoolean(app, "popinfo_enabled"));
        assertFalse(push.isChecked());
        // The failure dialog is checked before runServices, which runs the server-time request the
        // refusal queued.
        assertEquals(SdkUtils.getStringResource(app, "popinfo_saving_failed"), latestDialogMessage());
        runServices();
        // That request copies the server's wakeup time into popinfo_latest_wakeup_time.
        assertEquals(server.user(popinfoId).getString("latest_wakeup_time"),
                PopinfoPrefs.getStringOrNull(app, "popinfo_latest_wakeup_time"));
    }

    @Test
    public void locationSettingAndModeAreSent() throws Exception {
        registeredDevice();
        locationOn();
        PopinfoPrefs.putBoolean(app, "popinfo_location_enabled", false);
        // The location pref starts false and is sent with a status update, so the change below is
        // a real switch from false to true.
        runAction(PopinfoService.ACTION_SEND_USER_STATUS);
        PopinfoBaseSettings settings = open();

        change(settings, "popinfo_location_enabled", true);
        assertTrue(lastUpdate().getBoolean("location_enabled"));
        assertTrue(PopinfoPrefs.getBoolean(app, "popinfo_location_enabled"));

        // After the mode drops gps and network, the update carries location_enabled false, even
        // though the location pref was just turned on.
        change(settings, "popinfo_location_mode", "|wifi|bluetooth|");
        assertFalse(lastUpdate().getBoolean("location_enabled"));
        assertEquals("|wifi|bluetooth|", PopinfoPrefs.getStringOrNull(app, "popinfo_location_mode"));
        assertEquals("|wifi|bluetooth|", ((ListPreference) settings.findPreference("popinfo_location_mode")).getValue());

        // the app turns every source on at once
        PopinfoSettings.setLocationModes(app, true, true, true, true, new PopinfoAsyncCallback<Boolean>() {
            @Override
            public void onResponse(Boolean result) {
            }
        });
        // The idle lets the async call finish. All sources on is stored as the mode "all" and sent
        // as location_enabled true.
        ShadowLooper.idleMainLooper();
        assertTrue(lastUpdate().getBoolean("location_enabled"));
        assertEquals("all", PopinfoPrefs.getStringOrNull(app, "popinfo_location_mode"));
    }

    @Test
    public void locationModeListsOnlyManifestSources() throws Exception {
        registeredDevice();
        Bundle metaData = new Bundle();
        metaData.putString("POPINFO_LOCATION_SOURCES", "GPS,iBeacon");
        // resetStatic replaces MetaDataReader's cached metadata, so the screen reads these
        // sources. With GPS and iBeacon named, the list offers gps, network and bluetooth, in that
        // order.
        resetStatic(MetaDataReader.class, "metaData", metaData);

        ListPreference mode = (ListPreference) open().findPreference("popinfo_location_mode");

        assertArrayEquals(new CharSequence[]{"gps", "network", "bluetooth"}, mode.getEntryValues());
    }

    @Test
    public void intervalTokenAndSegmentEntries() {
        String popinfoId = registeredDevice();
        PopinfoBaseSettings settings = open();

        // A non-number is refused with a toast, while "10" is accepted.
        assertFalse(change(settings, "popinfo_getinfo_interval", "abc"));
        assertEquals(SdkUtils.getStringResource(app, "popinfo_settings_invalid_number"), ShadowToast.getTextOfLatestToast());
        assertTrue(change(settings, "popinfo_getinfo_interval", "10"));

        // The about-token entry opens a dialog whose EditText must hold the popinfo ID.
        settings.findPreference("popinfo_about_token").getOnPreferenceClickListener()
                .onPreferenceClick(settings.findPreference("popinfo_about_token"));
        EditText token = AppHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        assertEquals(popinfoId, token.getText().toString());

        // For a registered device, the segment entry starts PopinfoSegment.
        settings.findPreference("popinfo_segment_settings").getOnPreferenceClickListener()
                .onPreferenceClick(settings.findPreference("popinfo_segment_settings"));
        assertEquals(PopinfoSegment.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAgreementOrIdTheMatchingDialogShows() {
        // Before agreement the push switch shows the not_initialized message.
        PopinfoBaseSettings settings = open();
        change(settings, "popinfo_enabled", false);
        assertEquals(SdkUtils.getStringResource(app, "popinfo_not_initialized"), latestDialogMessage());

        // After agree(), but with no ID registered, both the push switch and the segment entry
        // show not_registered. No update reaches the server.
        agree();
        change(settings, "popinfo_enabled", false);
        assertEquals(SdkUtils.getStringResource(app, "popinfo_not_registered"), latestDialogMessage());
        settings.findPreference("popinfo_segment_settings").getOnPreferenceClickListener()
                .onPreferenceClick(settings.findPreference("popinfo_segment_settings"));
        assertEquals(SdkUtils.getStringResource(app, "popinfo_not_registered"), latestDialogMessage());
        assertTrue(server.received("users/update").isEmpty());
    }
}
