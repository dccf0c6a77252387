// Stand-in for Ogury's SDK (no registry serves it): consent given from outside the choice manager.
package com.ogury.cm;

import android.app.Activity;

public class OguryChoiceManagerExternal {
    public static class TcfV1 {
        public static void setConsent(Activity activity, String assetKey, String consentString, String[] vendors) {
            OguryChoiceManager.TcfV1.CONSENT.set(consentString, vendors);
        }
    }

    public static class TcfV2 {
        public static void setConsent(Activity activity, String assetKey, String consentString, Integer[] vendors) {
            OguryChoiceManager.TcfV2.CONSENT.set(consentString, vendors);
        }
    }
}
