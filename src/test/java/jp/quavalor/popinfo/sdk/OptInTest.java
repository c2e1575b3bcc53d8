/*
 * Checks the first-run opt-in flow started from the app's main activity. It covers declining push
 * and location, the dialog sequence for an older target SDK, and the one-time segment dialog that
 * leads to the server-fed segment form. Results are read from the preferences, the recorded
 * callbacks, the server's received requests and the dialogs that Robolectric's shadows report.
 */
package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.common.SdkUtils;
import jp.quavalor.popinfo.sdk.ui.PopinfoSegment;

import net.sytanor.Arena.KabuSmart.MSMainActivity;
import net.sytanor.Arena.KabuSmart.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class OptInTest extends PopinfoTestBase {

    /**
     * The dialog most recently shown, cast to AlertDialog, the kind these tests inspect.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicking runs the button's handler. Idling the main looper then runs whatever that handler
     * posted, such as the next dialog.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Actions of every service started so far, used to check which service work a step set off.
     */
    private List<String> startedServiceActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void decliningPushAndLocationIsStoredAndReported() throws Exception {
        MSMainActivity activity = Robolectric.buildActivity(MSMainActivity.class).setup().get();
        // Runs the service work queued by the activity's start before any answer is given.
        runServices();

        // Push is declined first, and the test then expects the location permission request.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // then the location permission, which the user denies
        activity.getFragmentManager().findFragmentByTag("DialogV23Fragment").onRequestPermissionsResult(1,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        // Runs the service work the answers queued, including the event send that the assertions
        // below read.
        runServices();

        assertFalse(PopinfoPrefs.getBoolean(app, "popinfo_enabled"));
        assertFalse(PopinfoPrefs.getBoolean(app, "popinfo_location_enabled"));
        // The user counts as having answered even though both were declined.
        assertTrue(PopinfoPrefs.isAgreed(app));
        assertTrue(callbacks.contains("onOptInEnded false false"));
        // Reads the last event log sent and looks for the _install.status event, whose value
        // begins with both answers as key=value pairs.
        JSONArray sent = server.received("event/log").get(server.received("event/log").size() - 1).getJSONArray("events");
        String installStatus = null;
        for (int i = 0; i < sent.length(); i++) {
            JSONObject event = sent.getJSONObject(i);
            if (event.getString("name").equals("_install.status")) {
                installStatus = event.getString("value");
            }
        }
        // The message argument is the value itself, so a failure shows what was sent. If the event
        // is missing, this line fails with a NullPointerException instead.
        assertTrue(installStatus, installStatus.startsWith("pushEnabled=false&locationEnabled=false"));
        // Declining both sends nothing to users/update.
        assertTrue(server.received("users/update").isEmpty());
    }

    @Test
    public void olderTargetAsksThroughDialogsAndAcceptingLocationAsksForTriggerList() {
        startSdk();
        locationOn();
        // Target SDK 22 predates runtime permissions, so location is asked through a second dialog
        // rather than a permission request.
        app.getApplicationInfo().targetSdkVersion = 22;
        Robolectric.buildActivity(MSMainActivity.class).setup();

        assertTrue(callbacks.contains("onOptInStarted"));
        AlertDialog push = latestDialog();
        // Both dialog messages are formatted with the app's name.
        assertEquals(SdkUtils.getFormattedString(app, "popinfo_init_push_message", "KabuSmart"),
                shadowOf(push).getMessage().toString());
        click(push, DialogInterface.BUTTON_POSITIVE);
        AlertDialog location = latestDialog();
        assertEquals(SdkUtils.getFormattedString(app, "popinfo_init_location_message", "KabuSmart"),
                shadowOf(location).getMessage().toString());
        click(location, DialogInterface.BUTTON_POSITIVE);

        assertTrue(PopinfoPrefs.getBoolean(app, "popinfo_enabled"));
        assertTrue(PopinfoPrefs.getBoolean(app, "popinfo_location_enabled"));
        assertTrue(callbacks.contains("onOptInEnded true true"));
        // Accepting location starts the trigger-list service action.
        assertTrue(startedServiceActions().contains(PopinfoService.ACTION_TRIGGER_LIST));
    }

    @Test
    public void segmentDialogOnceThenFormFromServer() throws Exception {
        registeredDevice();
        // One segment entry for the server to return. The form is expected to show it as "key
        // name: value name".
        server.setSegments(new JSONArray().put(new JSONObject().put("key_id", "k1").put("key_name", "投資経験")
                .put("value_id", "v1").put("value_name", "1年未満").put("is_multiple", false)));

        Robolectric.buildActivity(MSMainActivity.class).setup();
        AlertDialog segment = latestDialog();
        assertEquals(SdkUtils.getStringResource(app, "popinfo_init_segment_title"), shadowOf(segment).getTitle().toString());
        click(segment, DialogInterface.BUTTON_POSITIVE);
        // Accepting the segment dialog starts the segment screen.
        Intent form = shadowOf(app).getNextStartedActivity();
        assertEquals(PopinfoSegment.class.getName(), form.getComponent().getClassName());

        PopinfoSegment screen = Robolectric.buildActivity(PopinfoSegment.class, form).setup().get();
        // Lets the async fetch's callback run and load the form into the WebView.
        ShadowLooper.idleMainLooper();
        WebView webView = (WebView) screen.findViewById(R.id.webview_segment);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("投資経験: 1年未満"));
        // the form's POST loads in the screen, not in a browser
        String formUrl = shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl;
        // shouldOverrideUrlLoading returning false means the WebView loads the URL itself.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, formUrl));

        // once only
        Robolectric.buildActivity(MSMainActivity.class).setup();
        // A second launch shows no new dialog: comparing by identity shows the latest dialog is
        // still the first segment dialog.
        assertTrue(segment == latestDialog());

        // the server does not know this ID: the error dialog
        PopinfoPrefs.setId(app, "0000000");
        // The same screen, now with an ID the server does not recognise. The fetch yields no form,
        // so the error dialog appears.
        Robolectric.buildActivity(PopinfoSegment.class, form).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(SdkUtils.getStringResource(app, "popinfo_webview_error"),
                shadowOf(latestDialog()).getMessage().toString());
    }
}
