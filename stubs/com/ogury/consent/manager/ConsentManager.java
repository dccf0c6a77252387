// Stand-in for Ogury's SDK (no registry serves it): shows no consent form; it answers from the
// consent that ConsentManagerExternal gave it.
package com.ogury.consent.manager;

import android.app.Activity;

import com.ogury.consent.manager.util.consent.ConsentException;
import com.ogury.core.HeldConsent;

public class ConsentManager {
    public enum Answer { FULL_APPROVAL, PARTIAL_APPROVAL, REFUSAL, NO_ANSWER }

    /** TCF v1 purposes 1 to 5, in their order. */
    public enum Purpose { INFORMATION, PERSONALISATION, AD, CONTENT, MEASUREMENT }

    static final HeldConsent CONSENT = new HeldConsent();

    public static void ask(Activity activity, String assetKey, ConsentListener listener) {
        if (assetKey == null || assetKey.isEmpty()) {
            listener.onError(new ConsentException("ASSET_KEY", "the asset key is empty"));
        } else {
            listener.onComplete(Answer.valueOf(CONSENT.answer()));
        }
    }

    public static void edit(Activity activity, String assetKey, ConsentListener listener) {
        if (isEditAvailable(activity)) {
            ask(activity, assetKey, listener);
        } else {
            listener.onError(new ConsentException("EDIT_NOT_AVAILABLE", "no consent is held"));
        }
    }

    public static boolean gdprApplies() {
        return CONSENT.decodes();
    }

    public static boolean isEditAvailable(Activity activity) {
        return CONSENT.isHeld();
    }

    /** Unpaid: there is no way to pay here. */
    public static boolean hasPaid(Activity activity) {
        return false;
    }

    public static String getIabString() {
        return CONSENT.getConsentString();
    }

    public static boolean isPurposeAccepted(Purpose purpose) {
        return purpose != null && CONSENT.isPurposeAccepted(purpose.ordinal() + 1);
    }

    public static boolean isAccepted(String vendor) {
        return CONSENT.isListed(vendor);
    }

    public static boolean isSpecialFeatureAccepted(int featureId) {
        return CONSENT.isSpecialFeatureAccepted(featureId);
    }
}
