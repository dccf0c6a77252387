/*
 * Bridges JavaScript calls from a Cordova web view to the ConsentManager and OguryChoiceManager
 * consent APIs. Cordova calls initialize first, which stores the host Activity in cordovaActivity;
 * the handlers reached from execute read that field, either to pass it to the SDK or to post work
 * onto the UI thread. execute matches the action string against the constants, pulls positional
 * arguments from the JSON array and hands them to one handler. Query handlers send their value as
 * a single non-kept OK result, while ask and edit reply from a ConsentListener, OK with the answer
 * text or ERROR with the exception type and message.
 */
package ogury.consent.cordova.choicemanager;

import android.app.Activity;

import com.ogury.cm.OguryChoiceManager;
import com.ogury.consent.manager.ConsentListener;
import com.ogury.consent.manager.ConsentManager;
import com.ogury.consent.manager.ConsentManagerExternal;
import com.ogury.consent.manager.util.consent.ConsentException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Consent extends CordovaPlugin {

    private static final String ASK = "ask";
    private static final String PURPOSE_ACCEPTED = "isPurposeAccepted";
    private static final String EDIT = "edit";
    private static final String IAB_STRING = "getIabString";
    private static final String HAS_PAID = "hasPaid";
    private static final String EDIT_AVAILABLE = "editAvailable";
    private static final String GDPR_APPLIES = "gdprApplies";
    private static final String SET_CONSENT = "setConsent";
    private static final String IS_ACCEPTED = "isAccepted";
    private static final String IS_SPECIAL_FEATURE_ACCEPTED = "isSpecialFeatureAccepted";
    private static final String GDPR_APPLIES_TCFV1_AND_TCFV2 = "gdprApplies_tcfv1_v2";
    private static final String HAS_PAID_TCFV1_AND_TCFV2 = "haspaid_tcfv1_v2";
    private static final String EDIT_AVAILABLE_TCFV1_AND_TCFV2 = "editavailable_tcfv1_v2";
    /**
     * Host Activity captured in initialize; it is null until Cordova calls initialize, so every
     * handler that uses it depends on that call having happened first.
     */
    private Activity cordovaActivity;

    /**
     * Returns true once an action is matched and dispatched, and false for any other action string
     * so Cordova treats it as unknown. A missing or wrongly typed argument makes the JSONArray
     * getter throw JSONException, which leaves execute before any handler runs. Results reach
     * JavaScript later through callbackContext, not through this return value.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        if (action.equals(ASK)) {
            final String assetKey = args.getString(0);
            askConsent(assetKey, callbackContext);
            return true;
        } else if (action.equals(PURPOSE_ACCEPTED)) {
            final int purposeInt = args.getInt(0);
            // The integer index is turned into a Purpose by getPurposeFromInt before the query
            // runs.
            isPurposeAccepted(getPurposeFromInt(purposeInt), callbackContext);
            return true;
        } else if (action.equals(EDIT)) {
            final String assetKey = args.getString(0);
            editConsent(assetKey, callbackContext);
            return true;
        } else if (action.equals(IS_ACCEPTED)) {
            final String network = args.getString(0);
            checkConsentForNetwork(network, callbackContext);
            return true;
        } else if (action.equals(IAB_STRING)) {
            getIabString(callbackContext);
            return true;
        } else if (action.equals(HAS_PAID)) {
            hasPaid(callbackContext);
            return true;
        } else if (action.equals(EDIT_AVAILABLE)) {
            editAvailable(callbackContext);
            return true;
        } else if (action.equals(GDPR_APPLIES)) {
            gdprApplies(callbackContext);
            return true;
        }else if (action.equals(SET_CONSENT)) {
            final String assetKey = args.getString(0);
            final String iabString = args.getString(1);
            String[] vendorList = null;
            // The vendor list is an optional third argument
            if(args.length() > 2 && !args.isNull(2)){
                JSONArray jsonArray = args.getJSONArray(2);
                // Each element is read as a string, so a third argument of ["a","b"] becomes
                // {"a","b"}; when the argument is absent or JSON null, vendorList stays null and
                // is passed to setConsent as null.
                vendorList = new String[jsonArray.length()];
                for(int i =0; i < jsonArray.length(); i++){
                    vendorList[i] = jsonArray.getString(i);}
            }
            // No callback is handed on, so this action sends no result back to JavaScript.
            setConsent(assetKey, iabString, vendorList);
            return true;
        }else if (action.equals(IS_SPECIAL_FEATURE_ACCEPTED)) {
            final int featureId = args.getInt(0);
            isSpecialFeatureAccepted(featureId, callbackContext);
            return true;
        }else if(action.equals(GDPR_APPLIES_TCFV1_AND_TCFV2)){
            gdprAppliesTCFV1V2(callbackContext);
            return true;
        }else if(action.equals(HAS_PAID_TCFV1_AND_TCFV2)){
            // Unlike the other handlers, this static method receives the Activity as a parameter
            // instead of reading the field.
            hasPaidTCFv1TCFV2(cordovaActivity,callbackContext);
            return true;
        }else if(action.equals(EDIT_AVAILABLE_TCFV1_AND_TCFV2)){
            editAvailableTCFV1V2(callbackContext);
            return true;
        }
        return false;
    }

    /**
     * Reads gdprApplies from OguryChoiceManager rather than ConsentManager and sends the boolean
     * as one OK result on the calling thread.
     */
    public void gdprAppliesTCFV1V2(final CallbackContext callbackContext) {
        final boolean gdprApplies = OguryChoiceManager.gdprApplies();
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, gdprApplies);
        // keepCallback false releases the JavaScript callback after this single result; every
        // handler in the file follows the same pattern.
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }
    public void editAvailableTCFV1V2(final CallbackContext callbackContext) {
        final boolean editAvailable = OguryChoiceManager.isEditAvailable();
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, editAvailable);
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * featureId is passed through unchanged; no range check happens here.
     */
    private void isSpecialFeatureAccepted(int featureId, final CallbackContext callbackContext) {
        boolean featureAccepted = ConsentManager.isSpecialFeatureAccepted(featureId);
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, featureAccepted);
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void editAvailable(final CallbackContext callbackContext) {
        // Unlike gdprApplies, this ConsentManager query needs the Activity, so it relies on
        // initialize having set the field.
        final boolean editAvailable = ConsentManager.isEditAvailable(cordovaActivity);
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, editAvailable);
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * Reads OguryChoiceManager.hasPaid on the UI thread and sends the boolean from there, so
     * execute has already returned true before the result is sent.
     */
    public static void hasPaidTCFv1TCFV2(final Activity cordovaActivity, final CallbackContext callbackContext) {
        cordovaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final boolean hasPaid = OguryChoiceManager.hasPaid();
                final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, hasPaid);
                pluginResult.setKeepCallback(false);
                callbackContext.sendPluginResult(pluginResult);
            }
        });
    }

    /**
     * Same flow as hasPaidTCFv1TCFV2, but reads ConsentManager.hasPaid with the stored Activity.
     */
    private void hasPaid(final CallbackContext callbackContext) {
        cordovaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final boolean hasPaid = ConsentManager.hasPaid(cordovaActivity);
                final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, hasPaid);
                pluginResult.setKeepCallback(false);
                callbackContext.sendPluginResult(pluginResult);
            }
        });
    }

    private void gdprApplies(final CallbackContext callbackContext) {
        final boolean gdprApplies = ConsentManager.gdprApplies();
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, gdprApplies);
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * Posts ConsentManagerExternal.setConsent to the UI thread and returns at once; vendorList is
     * null when JavaScript sent no third argument.
     */
    private void setConsent(final String assetKey, final String iabString, final String[] vendorList) {

        cordovaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConsentManagerExternal.setConsent(cordovaActivity, assetKey, iabString, vendorList);
            }
        });
    }

    /**
     * Maps the JavaScript index to a Purpose: 0 INFORMATION, 1 PERSONALISATION, 2 AD, 3 CONTENT, 4
     * MEASUREMENT; for example an index of 2 yields AD.
     */
    private ConsentManager.Purpose getPurposeFromInt(int purposeInt) {
        switch (purposeInt) {
            case 0:
                return ConsentManager.Purpose.INFORMATION;
            case 1:
                return ConsentManager.Purpose.PERSONALISATION;
            case 2:
                return ConsentManager.Purpose.AD;
            case 3:
                return ConsentManager.Purpose.CONTENT;
            case 4:
                return ConsentManager.Purpose.MEASUREMENT;
            // Any index outside 0 to 4, such as -1 or 5, yields null, which isPurposeAccepted
            // receives unchanged.
            default:
                return null;
        }
    }

    private void isPurposeAccepted(ConsentManager.Purpose purpose, CallbackContext callbackContext) {
        boolean purposeAccepted = ConsentManager.isPurposeAccepted(purpose);
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, purposeAccepted);
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * The network name is passed to ConsentManager.isAccepted exactly as JavaScript sent it.
     */
    private void checkConsentForNetwork(String network, CallbackContext callbackContext) {
        boolean accepted = ConsentManager.isAccepted(network);
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, accepted);
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void getIabString(CallbackContext callbackContext){
        // The string returned by ConsentManager.getIabString becomes the OK payload as is.
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, ConsentManager.getIabString());
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * Opens the consent editing flow on the UI thread; execute has already returned true, and the
     * JavaScript callback fires only when the listener reports completion or an error.
     */
    private void editConsent(final String assetKey, final CallbackContext callbackContext) {
        cordovaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConsentManager.edit(cordovaActivity, assetKey, new ConsentListener() {
                    @Override
                    public void onComplete(final ConsentManager.Answer answer) {
                        // JavaScript receives the Answer's toString text, not a structured object.
                        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, answer.toString());
                        pluginResult.setKeepCallback(false);
                        callbackContext.sendPluginResult(pluginResult);
                    }
                    @Override
                    public void onError(final ConsentException consentException) {
                        // The error payload is the exception type and message joined by one space,
                        // sent with ERROR status so the JavaScript error callback runs.
                        final PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, consentException.getType()+" "+consentException.getMessage());
                        pluginResult.setKeepCallback(false);
                        callbackContext.sendPluginResult(pluginResult);
                    }
                });
            }
        });
    }

    /**
     * Same listener handling as editConsent, but starts the flow with ConsentManager.ask.
     */
    private void askConsent(final String assetKey,final CallbackContext callbackContext) {
        cordovaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ConsentManager.ask(cordovaActivity, assetKey, new ConsentListener() {
                    @Override
                    public void onComplete(final ConsentManager.Answer answer) {
                        final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, answer.toString());
                        pluginResult.setKeepCallback(false);
                        callbackContext.sendPluginResult(pluginResult);
                    }
                    @Override
                    public void onError(final ConsentException consentException) {
                        final PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, consentException.getType()+" "+consentException.getMessage());
                        pluginResult.setKeepCallback(false);
                        callbackContext.sendPluginResult(pluginResult);
                    }
                });

            }
        });
    }

    @Override
    public void initialize(final CordovaInterface cordova, final CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Stored after super.initialize so later handlers can pass it to the SDK and post work to
        // its UI thread.
        cordovaActivity = cordova.getActivity();
    }
}
