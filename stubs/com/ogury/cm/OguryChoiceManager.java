// Stand-in for Ogury's SDK (no registry serves it): shows no consent form; it answers from the
// consent that OguryChoiceManagerExternal gave it for the TCF version set up by initialize.
package com.ogury.cm;

import android.app.Activity;

import com.ogury.core.HeldConsent;
import com.ogury.core.OguryError;

public class OguryChoiceManager {
    public enum Answer { FULL_APPROVAL, PARTIAL_APPROVAL, REFUSAL, NO_ANSWER }

    static final int ERROR_NO_ASSET_KEY = 1;
    static final int ERROR_EDIT_NOT_AVAILABLE = 2;

    private static String assetKey;
    private static int tcfVersion = new OguryCmConfig().tcfVersion;

    public static void initialize(Activity activity, String assetKey, OguryCmConfig config) {
        OguryChoiceManager.assetKey = assetKey;
        tcfVersion = config.tcfVersion;
    }

    private static HeldConsent held() {
        return tcfVersion == 1 ? TcfV1.CONSENT : TcfV2.CONSENT;
    }

    public static void ask(Activity activity, OguryConsentListener listener) {
        if (assetKey == null || assetKey.isEmpty()) {
            listener.onError(new OguryError(ERROR_NO_ASSET_KEY, "no asset key was given to initialize"));
        } else {
            listener.onComplete(Answer.valueOf(held().answer()));
        }
    }

    public static void edit(Activity activity, OguryConsentListener listener) {
        if (isEditAvailable()) {
            ask(activity, listener);
        } else {
            listener.onError(new OguryError(ERROR_EDIT_NOT_AVAILABLE, "edit is not available: no consent is held"));
        }
    }

    public static boolean gdprApplies() {
        return held().decodes();
    }

    public static boolean isEditAvailable() {
        return held().isHeld();
    }

    /** Unpaid: there is no way to pay here. */
    public static boolean hasPaid() {
        return false;
    }

    public static class TcfV1 {
        /** TCF v1 purposes 1 to 5, in their order. */
        public enum Purpose { INFORMATION, PERSONALISATION, AD, CONTENT, MEASUREMENT }

        static final HeldConsent CONSENT = new HeldConsent();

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

    public static class TcfV2 {
        static final HeldConsent CONSENT = new HeldConsent();

        public static String getIabString() {
            return CONSENT.getConsentString();
        }

        public static boolean isPurposeAccepted(int purposeId) {
            return CONSENT.isPurposeAccepted(purposeId);
        }

        public static boolean isAccepted(int vendorId) {
            return CONSENT.isVendorAccepted(vendorId) || CONSENT.isListed(vendorId);
        }

        public static boolean isSpecialFeatureAccepted(int featureId) {
            return CONSENT.isSpecialFeatureAccepted(featureId);
        }

        public static boolean isLiPurposeMet(int purposeId) {
            return CONSENT.isLiPurposeMet(purposeId);
        }

        public static boolean isLiVendorMet(int vendorId) {
            return CONSENT.isLiVendorMet(vendorId);
        }

        /** No vendor list says which purposes a vendor uses here, so each is taken to use all of them. */
        public static boolean isVendorAndItsPurposesAccepted(int vendorId) {
            return CONSENT.isVendorAccepted(vendorId) && CONSENT.isEveryPurposeAccepted();
        }

        public static boolean isAllVendorConditionsMet(int vendorId) {
            return isVendorAndItsPurposesAccepted(vendorId) && isLiVendorMet(vendorId);
        }

        public static boolean isVendorsLiAndLiPurposeMet(int purposeId) {
            return isLiPurposeMet(purposeId) && CONSENT.isAnyLiVendor();
        }
    }
}
