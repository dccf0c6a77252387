// Stand-in for Ogury's SDK (no registry serves it): told the outcome of an ask or an edit.
package com.ogury.cm;

import com.ogury.core.OguryError;

public interface OguryConsentListener {
    void onComplete(OguryChoiceManager.Answer answer);

    void onError(OguryError error);
}
