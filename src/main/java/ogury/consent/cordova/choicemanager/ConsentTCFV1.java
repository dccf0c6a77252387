/*
 * Exposes the TCF v1 part of OguryChoiceManager to JavaScript as a Cordova plugin. Cordova's
 * initialize stores the host Activity, and execute maps each action string onto a handler, passing
 * that Activity explicitly to the handlers that need it. initConsent_tcfv1 and setConsent_tcfv1
 * only post work to the UI thread and send no result; ask and edit answer from an
 * OguryConsentListener; the remaining queries read from OguryChoiceManager.TcfV1 and send one OK
 * result straight away.
 */
package ogury.consent.cordova.choicemanager;

import android.app.Activity;

import com.ogury.cm.OguryChoiceManager;
import com.ogury.cm.OguryChoiceManagerExternal;
import com.ogury.cm.OguryCmConfig;
import com.ogury.cm.OguryConsentListener;
import com.ogury.core.OguryError;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class ConsentTCFV1 extends CordovaPlugin {

    private static final String INITIALIZE_CONSENT_TCFV1 = "initConsent_tcfv1";
    private static final String ASK_TCFV1 = "ask_tcfv1";
    private static final String PURPOSE_ACCEPTED_TCFV1 = "isPurposeAccepted_tcfv1";
    private static final String EDIT_TCFV1 = "edit_tcfv1";
    private static final String IAB_STRING_TCFV1 = "getIabString_tcfv1";
    private static final String IS_ACCEPTED_TCFV1 = "isAccepted_tcfv1";
    private static final String SET_CONSENT_TCFV1 = "setConsent_tcfv1";
    private static final String IS_SPECIAL_FEATURE_ACCEPTED_TCFV1 = "isSpecialFeatureAccepted_tcfv1";

    /**
     * Host Activity set by Cordova's initialize; null before that call, so no action should run
     * earlier.
     */
    private Activity cordovaActivity;

    /**
     * Cordova lifecycle hook, distinct from the private initialize(String, Activity) overload that
     * the initConsent_tcfv1 action calls.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        cordovaActivity = cordova.getActivity();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals(INITIALIZE_CONSENT_TCFV1)) {
            // The asset key is the only argument, and no result is sent back to JavaScript for
            // this action.
            initialize(args.getString(0),cordovaActivity);
            return true;
        } else if (action.equals(ASK_TCFV1)) {
            askConsent(callbackContext, cordovaActivity);
            return true;
        } else if (action.equals(EDIT_TCFV1)) {
            editConsent(callbackContext,cordovaActivity);
            return true;
        }else if (action.equals(SET_CONSENT_TCFV1)) {
            final String assetKey = args.getString(0);
            final String iabString = args.getString(1);
            String[] vendorList = null;
            // The vendor list is an optional third argument
            if(args.length() > 2 && !args.isNull(2)){
                JSONArray jsonArray = args.getJSONArray(2);
                // Each element is read as a string, so ["a","b"] becomes {"a","b"}; an absent or
                // null third argument leaves vendorList null.
                vendorList = new String[jsonArray.length()];
                for(int i =0; i < jsonArray.length(); i++){
                    vendorList[i] = jsonArray.getString(i);
                }
            }
            setConsent(assetKey, iabString, vendorList,cordovaActivity);
            return true;
        }else if (action.equals(IAB_STRING_TCFV1)) {
            getIabString(callbackContext);
            return true;
        }else if (action.equals(IS_ACCEPTED_TCFV1)) {
            final String network = args.getString(0);
            isAccepted(network, callbackContext);
            return true;
        }else if (action.equals(PURPOSE_ACCEPTED_TCFV1)) {
            final int purposeInt = args.getInt(0);
            // ConsentUtils.getPurposeTcfv1FromInt converts the integer into a TcfV1.Purpose before
            // the query.
            isPurposeAccepted(ConsentUtils.getPurposeTcfv1FromInt(purposeInt), callbackContext);
            return true;
        }else if (action.equals(IS_SPECIAL_FEATURE_ACCEPTED_TCFV1)) {
            final int featureId = args.getInt(0);
            isSpecialFeatureAccepted(featureId, callbackContext);
            return true;
        }
        return false;
    }

    /**
     * Posts OguryChoiceManager.initialize to the UI thread with an OguryCmConfig built from 1,
     * whereas the TCF v2 plugin uses the no-argument constructor.
     */
    private void initialize(final String assetKey, final Activity cordovaActivity){
        cordovaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OguryChoiceManager.initialize(cordovaActivity, assetKey, new OguryCmConfig(1));
            }
        });
    }

    /**
     * Runs OguryChoiceManager.ask on the UI thread without an asset key; the key is only supplied
     * through initialize.
     */
    private void askConsent(final CallbackContext callbackContext, final Activity cordovaActivity) {
        cordovaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                OguryChoiceManager.ask(cordovaActivity, new OguryConsentListener() {
                    @Override
                    public void onComplete(final OguryChoiceManager.Answer answer) {
                        // JavaScript receives the Answer's toString text, and keepCallback false
                        // ends the callback after this reply.
                        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, answer.toString());
                        pluginResult.setKeepCallback(false);
                        callbackContext.sendPluginResult(pluginResult);
                    }
                    @Override
                    public void onError(final OguryError oguryError) {
                        // ConsentUtils.formatErrorMessage turns the OguryError into the text sent
                        // with ERROR status.
                        final PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, ConsentUtils.formatErrorMessage(oguryError));
                        pluginResult.setKeepCallback(false);
                        callbackContext.sendPluginResult(pluginResult);
                    }
                });

            }
        });
    }

    /**
     * Same listener handling as askConsent, but opens the editing flow with
     * OguryChoiceManager.edit.
     */
    private void editConsent(final CallbackContext callbackContext,final Activity cordovaActivity) {
        cordovaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OguryChoiceManager.edit(cordovaActivity, new OguryConsentListener() {
                    @Override
                    public void onComplete(final OguryChoiceManager.Answer answer) {
                        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, answer.toString());
                        pluginResult.setKeepCallback(false);
                        callbackContext.sendPluginResult(pluginResult);
                    }
                    @Override
                    public void onError(final OguryError oguryError) {
                        final PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, ConsentUtils.formatErrorMessage(oguryError));
                        pluginResult.setKeepCallback(false);
                        callbackContext.sendPluginResult(pluginResult);
                    }
                });
            }
        });
    }

    private void getIabString(final CallbackContext callbackContext){
        // Sends the TcfV1 IAB string as the OK payload, read on the calling thread.
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, OguryChoiceManager.TcfV1.getIabString());
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * Receives the Purpose already converted by ConsentUtils and sends the boolean answer as one
     * OK result.
     */
    private void isPurposeAccepted(final OguryChoiceManager.TcfV1.Purpose purpose, final CallbackContext callbackContext) {
        boolean purposeAccepted = OguryChoiceManager.TcfV1.isPurposeAccepted(purpose);
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, purposeAccepted);
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void isAccepted(String network, CallbackContext callbackContext) {
        // The network name string is passed to TcfV1.isAccepted exactly as JavaScript sent it.
        boolean accepted = OguryChoiceManager.TcfV1.isAccepted(network);
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, accepted);
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void isSpecialFeatureAccepted(int featureId, final CallbackContext callbackContext) {
        // featureId is passed through unchanged; no range check happens here.
        boolean featureAccepted = OguryChoiceManager.TcfV1.isSpecialFeatureAccepted(featureId);
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, featureAccepted);
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * Posts OguryChoiceManagerExternal.TcfV1.setConsent to the UI thread and returns at once;
     * nothing is reported back to JavaScript.
     */
    private void setConsent(final String assetKey, final String iabString, final String[] vendorList, final Activity cordovaActivity) {
        cordovaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OguryChoiceManagerExternal.TcfV1.setConsent(cordovaActivity, assetKey, iabString, vendorList);
            }
        });
    }
}
