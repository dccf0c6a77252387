// Stand-in for Ogury's SDK (no registry serves it): told the outcome of an ask or an edit.
package com.ogury.consent.manager;

import com.ogury.consent.manager.util.consent.ConsentException;

public interface ConsentListener {
    void onComplete(ConsentManager.Answer answer);

    void onError(ConsentException exception);
}
