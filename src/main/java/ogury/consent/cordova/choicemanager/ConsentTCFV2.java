/*
 * Exposes the TCF v2 part of OguryChoiceManager to JavaScript as a Cordova plugin. Cordova's
 * initialize stores the host Activity, and execute reads integer or string arguments by position
 * and routes each action string to one handler. initConsent_tcfv2 and setConsent_tcfv2 post work
 * to the UI thread and send no result, while every other action queries OguryChoiceManager.TcfV2
 * with a single integer id and sends the boolean or string answer as one non-kept OK result on the
 * calling thread.
 */
package ogury.consent.cordova.choicemanager;

import android.app.Activity;

import com.ogury.cm.OguryChoiceManager;
import com.ogury.cm.OguryChoiceManagerExternal;
import com.ogury.cm.OguryCmConfig;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class ConsentTCFV2 extends CordovaPlugin {

    private static final String INITIALIZE_CONSENT_TCFV2 = "initConsent_tcfv2";
    private static final String SET_CONSENT_TCFV2 = "setConsent_tcfv2";
    private static final String IAB_STRING_TCFV2 = "getIabString_tcfv2";
    private static final String PURPOSE_ACCEPTED_TCFV2 = "isPurposeAccepted_tcfv2";
    private static final String IS_ACCEPTED_TCFV2 = "isAccepted_tcfv2";
    private static final String IS_SPECIAL_FEATURE_ACCEPTED_TCFV2 = "isSpecialFeatureAccepted_tcfv2";
    private static final String IS_ALL_VENDOR_CONDITIONS_MET_TCFV2 = "isAllVendorConditionsMet_tcfv2";
    private static final String IS_LI_PURPOSE_MET_TCFV2 = "isLiPurposeMet_tcfv2";
    private static final String IS_VENDOR_AND_ITS_PURPOSES_ACCEPTED_TCFV2 = "isVendorAndItsPurposesAccepted_tcfv2";
    private static final String IS_VENDORS_LI_AND_PURPOSE_MET_TCFV2 = "isVendorsLiAndLiPurposeMet_tcfv2";
    private static final String IS_LI_VENDOR_MET_TCFV2 = "isLiVendorMet_tcfv2";
    /**
     * Host Activity set by Cordova's initialize and read by the initialize and setConsent actions.
     */
    private Activity cordovaActivity;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        cordovaActivity = cordova.getActivity();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals(INITIALIZE_CONSENT_TCFV2)) {
            // The asset key is the only argument, and nothing is sent back to JavaScript for this
            // action.
            initialize(args.getString(0),cordovaActivity);
            return true;
        }else if (action.equals(SET_CONSENT_TCFV2)) {
            final String assetKey = args.getString(0);
            final String iabString = args.getString(1);
            Integer[] vendorList = null;
            // The vendor list is an optional third argument
            if(args.length() > 2 && !args.isNull(2)){
                JSONArray jsonArray = args.getJSONArray(2);
                // Unlike the TCF v1 plugin, vendors are integers: [10, 20] becomes Integer[]{10,
                // 20}, and an absent or null third argument leaves vendorList null.
                vendorList = new Integer[jsonArray.length()];
                for(int i =0; i < jsonArray.length(); i++){
                    // getInt throws JSONException for an element that cannot be read as a number,
                    // which aborts the whole action.
                    vendorList[i] = jsonArray.getInt(i);
                }
            }
            setConsent(assetKey, iabString, vendorList,cordovaActivity);
            return true;
        }else if (action.equals(IAB_STRING_TCFV2)) {
            getIabString(callbackContext);
            return true;
        }else if (action.equals(IS_ACCEPTED_TCFV2)) {
            // TCF v2 identifies a vendor by integer id, so the value is read with getInt rather
            // than as a name string.
            final int network = args.getInt(0);
            isAccepted(network, callbackContext);
            return true;
        }else if (action.equals(PURPOSE_ACCEPTED_TCFV2)) {
            final int purposeInt = args.getInt(0);
            // The purpose number goes to the SDK as is, with no conversion to an enum as in the
            // TCF v1 plugin.
            isPurposeAccepted(purposeInt, callbackContext);
            return true;
        }else if (action.equals(IS_SPECIAL_FEATURE_ACCEPTED_TCFV2)) {
            final int featureId = args.getInt(0);
            isSpecialFeatureAccepted(featureId, callbackContext);
            return true;
        }else if (action.equals(IS_ALL_VENDOR_CONDITIONS_MET_TCFV2)) {
            final int vendorId = args.getInt(0);
            isAllVendorConditionsMet(vendorId,callbackContext);
            return true;
        }else if (action.equals(IS_LI_PURPOSE_MET_TCFV2)) {
            final int purposeLi = args.getInt(0);
            isLiPurposeMet(purposeLi,callbackContext);
            return true;
        }else if (action.equals(IS_LI_VENDOR_MET_TCFV2)) {
            final int vendorLi = args.getInt(0);
            isLiVendorMet(vendorLi,callbackContext);
            return true;
        }else if (action.equals(IS_VENDOR_AND_ITS_PURPOSES_ACCEPTED_TCFV2)) {
            final int vendorId = args.getInt(0);
            isVendorAndItsPurposesAccepted(vendorId,callbackContext);
            return true;
        }else if (action.equals(IS_VENDORS_LI_AND_PURPOSE_MET_TCFV2)) {
            final int purposeId = args.getInt(0);
            // This action takes a purpose id, not a vendor id, despite sitting among the vendor
            // queries.
            isVendorsLiAndLiPurposeMet(purposeId,callbackContext);
            return true;
        }

        return false;
    }

    /**
     * Posts OguryChoiceManager.initialize to the UI thread with an OguryCmConfig from the
     * no-argument constructor.
     */
    private void initialize(final String assetKey, final Activity cordovaActivity){
        cordovaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OguryChoiceManager.initialize(cordovaActivity, assetKey, new OguryCmConfig());
            }
        });
    }

    private void getIabString(final CallbackContext callbackContext){
        // Sends the TcfV2 IAB string as the OK payload; keepCallback false releases the callback
        // after this one result.
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, OguryChoiceManager.TcfV2.getIabString());
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void isPurposeAccepted(final int purpose, final CallbackContext callbackContext) {
        // Sends TcfV2.isPurposeAccepted for the raw purpose number as a single OK boolean.
        boolean purposeAccepted = OguryChoiceManager.TcfV2.isPurposeAccepted(purpose);
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, purposeAccepted);
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void isAccepted(int network, CallbackContext callbackContext) {
        // Passes the integer vendor id to TcfV2.isAccepted and sends the boolean result.
        boolean accepted = OguryChoiceManager.TcfV2.isAccepted(network);
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, accepted);
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void isSpecialFeatureAccepted(int featureId, final CallbackContext callbackContext) {
        // featureId is passed through unchanged; no range check happens here.
        boolean featureAccepted = OguryChoiceManager.TcfV2.isSpecialFeatureAccepted(featureId);
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, featureAccepted);
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void isAllVendorConditionsMet(int vendorId, CallbackContext callbackContext){
        // Each of the following vendor and legitimate-interest queries follows this shape: one
        // integer id in, one boolean OK result out, on the calling thread.
        boolean isMet = OguryChoiceManager.TcfV2.isAllVendorConditionsMet(vendorId);
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, isMet);
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void isLiPurposeMet(int purposeId, CallbackContext callbackContext){
        boolean isMet = OguryChoiceManager.TcfV2.isLiPurposeMet(purposeId);
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, isMet);
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void isVendorAndItsPurposesAccepted(int vendorId, CallbackContext callbackContext){
        boolean isAccepted = OguryChoiceManager.TcfV2.isVendorAndItsPurposesAccepted(vendorId);
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, isAccepted);
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void isVendorsLiAndLiPurposeMet(int purposeId, CallbackContext callbackContext){
        // The purpose id read in execute is passed straight to the SDK query.
        boolean isMet = OguryChoiceManager.TcfV2.isVendorsLiAndLiPurposeMet(purposeId);
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, isMet);
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void isLiVendorMet(int vendorId, CallbackContext callbackContext){
        boolean isMet = OguryChoiceManager.TcfV2.isLiVendorMet(vendorId);
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, isMet);
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }


    /**
     * Posts OguryChoiceManagerExternal.TcfV2.setConsent to the UI thread and returns at once;
     * vendorList may be null, and no result reaches JavaScript.
     */
    private void setConsent(final String assetKey, final String iabString, final Integer[] vendorList, final Activity cordovaActivity) {
        cordovaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OguryChoiceManagerExternal.TcfV2.setConsent(cordovaActivity, assetKey, iabString, vendorList);
                }
        });
    }
}
