// Stand-in for Ogury's SDK (no registry serves it): the consent one manager holds, decoded with iabtcf.
package com.ogury.core;

import com.iabtcf.decoder.TCString;
import com.iabtcf.utils.IntIterable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class HeldConsent {
    private String consentString = "";
    private List<Object> vendors = Collections.emptyList();
    private TCString decoded;

    public void set(String consentString, Object[] vendors) {
        this.consentString = consentString == null ? "" : consentString;
        this.vendors = vendors == null ? Collections.emptyList() : Arrays.asList(vendors);
        try {
            decoded = this.consentString.isEmpty() ? null : TCString.decode(this.consentString);
        } catch (RuntimeException e) {
            decoded = null;
        }
    }

    public String getConsentString() {
        return consentString;
    }

    public boolean isHeld() {
        return !consentString.isEmpty();
    }

    public boolean decodes() {
        return decoded != null;
    }

    public boolean isListed(Object vendor) {
        return vendors.contains(vendor);
    }

    public boolean isPurposeAccepted(int purposeId) {
        return has(TCString::getPurposesConsent, purposeId);
    }

    public boolean isVendorAccepted(int vendorId) {
        return has(TCString::getVendorConsent, vendorId);
    }

    public boolean isSpecialFeatureAccepted(int featureId) {
        return has(TCString::getSpecialFeatureOptIns, featureId);
    }

    public boolean isLiPurposeMet(int purposeId) {
        return has(TCString::getPurposesLITransparency, purposeId);
    }

    public boolean isLiVendorMet(int vendorId) {
        return has(TCString::getVendorLegitimateInterest, vendorId);
    }

    public boolean isAnyLiVendor() {
        try {
            return decoded != null && !decoded.getVendorLegitimateInterest().isEmpty();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Purposes 1 to 5 in TCF v1, 1 to 10 in TCF v2. */
    public boolean isEveryPurposeAccepted() {
        int last = decoded != null && decoded.getVersion() == 1 ? 5 : 10;
        for (int purposeId = 1; purposeId <= last; purposeId++) {
            if (!isPurposeAccepted(purposeId)) {
                return false;
            }
        }
        return true;
    }

    /** The name of the answer that the held consent gives. */
    public String answer() {
        if (!isHeld()) {
            return "NO_ANSWER";
        }
        if (isEveryPurposeAccepted()) {
            return "FULL_APPROVAL";
        }
        for (int purposeId = 1; purposeId <= 10; purposeId++) {
            if (isPurposeAccepted(purposeId)) {
                return "PARTIAL_APPROVAL";
            }
        }
        return "REFUSAL";
    }

    // A v1 string has no special features nor legitimate interests: iabtcf throws, and that grants nothing.
    private boolean has(Function<TCString, IntIterable> field, int id) {
        try {
            return decoded != null && field.apply(decoded).contains(id);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
