// Stand-in for Ogury's SDK (no registry serves it): consent given from outside ConsentManager.
package com.ogury.consent.manager;

import android.app.Activity;

public class ConsentManagerExternal {
    public static void setConsent(Activity activity, String assetKey, String consentString, String[] vendors) {
        ConsentManager.CONSENT.set(consentString, vendors);
    }
}
