package jp.quavalor.popinfo.sdk.callback;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import jp.quavalor.popinfo.sdk.common.SdkUtils;

/**
 * Class representing the basic behavior of the SDK.
 *
 *
 * If you want to customize the behavior of the SDK or to change the screen to be displayed,
 * create a class that inherits this class specify the description for the manifest file.
 *
 * <pre>{@code
 * <meta-data android:name="POPINFO_CALLBACK_CLASS"
 *            android:value=".PopinfoCallback"/>
 * }</pre>
 *
 */
@SuppressWarnings("unused")
public class PopinfoBaseCallback {

    /**
     * This method is called before dialog to start.
     *
     * You can cancel the default SDK dialog by returning false from this method.
     *
     * @param context context
     * @param msg information converted from popup dialog form settings
     * @return true: display dialog (by default), false: does not display dialog
     */
    public boolean onPopupViewAppeared(Context context, String msg) {
        return true;
    }

    /**
     * This method is called when tapping the dialog or
     * the row of notification list of Messages screen.
     *
     * You can cancel the default SDK action by returning false from this method.
     *
     * @param context context
     * @param infoId Information ID
     * @param infoType Information type(popup/notification)
     * @return true: default action, false: cancel default action
     */
    public boolean onInfoTapAction(Context context, long infoId, String infoType) {
        return true;
    }

    /**
     * Method to be called when SDK registers the "Device token".
     *
     * @param context context
     * @param popinfoId popinfoId Registered
     */
    public void onTokenRegistered(Context context, String popinfoId) {
    }

    /**
     * Method called after SDK is successfully registered and
     * Popinfo property information is acquired from the server.
     *
     * @param context context
     * @param popinfoId popinfoId Registered
     */
    public void onGotPopinfoId(Context context, String popinfoId) {
    }

    /**
     * This method is called when a push message is received.
     *
     * @param context context
     * @param intent received intent
     */
    public void onReceivedPushMessage(Context context, Intent intent) {
    }

    /**
     * Returns an Activity class to display the Messages list.
     *
     * @param context context
     */
    public Class<?> updateMessageActivity(Context context) {
        try {
            return Class.forName(SdkUtils.getStringResource(context, "popinfo_class_messageview"));
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns an Activity class to display the PopupDialog.
     *
     * @param context context
     */
    public Class<?> updatePopupActivity(Context context) {
        try {
            return Class.forName(SdkUtils.getStringResource(context, "popinfo_class_popup"));
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Method called after confirmation of all agreements is completed.
     *
     * @param context context
     * @param enablePush whether push notification is allowed
     * @param enableLocation Whether location information is allowed
     */
    public void onOptInEnded(Context context, boolean enablePush, boolean enableLocation) {
    }

    /**
     * Method called when opt-in confirmation begins.
     *
     * @param context context
     */
    public void onOptInStarted(Context context) {
    }

    /**
     * This method is called when location information is updated.
     *
     * @param context context
     * @param location Location information
     */
    public void onUpdateLocation(Context context, Location location) {
    }

    /**
     * This method is called when a whitelist device is detected at this SDK.
     *
     * @param context context
     * @param uuid Device UUID
     * @param rssi RSSI signal strength
     * @param major Major ID
     * @param minor Minor ID
     */
    public void onFindIBeaconDeviceIn(Context context, String uuid, int rssi, int major, int minor) {
    }

}
