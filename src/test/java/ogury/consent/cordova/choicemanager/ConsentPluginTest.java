/*
 * Drives the plug-in's Consent, ConsentTCFV1 and ConsentTCFV2 services through ExampleHost, which
 * turns each call into a JSON argument array and answers with the status and message that reached
 * the web view, or "no result" when nothing did. Each test first stores a consent string with a
 * setConsent action, then checks what ask, edit and the query actions report for it. The expected
 * answers come from decoding that string, from the vendor list sent with it and, for the choice
 * manager, from the TCF version chosen by the last init action. TCF v2 strings are built with
 * iabtcf's encoder, while the v1 strings are fixed constants.
 */
package ogury.consent.cordova.choicemanager;

import static org.junit.Assert.assertEquals;

import com.iabtcf.encoder.TCStringEncoder;
import com.ogury.core.OguryError;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.Arrays;

/**
 * Each job of the three services, called as Cordova calls it: a PluginManager over plugin.xml. The
 * stand-in SDK keeps its consent across tests, so each test sets the consent it reads.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentPluginTest {

    /** TCF v1 strings that grant purposes 1 and 2, and all five purposes. */
    private static final String V1_PURPOSES_1_2 = "BQdW2yAQdW2yAABABBENABwAAAAAoQA";
    private static final String V1_ALL_PURPOSES = "BQdW2yAQdW2yAABABBENAB-AAAAAoQA";

    /**
     * A fresh host is made for each test instance, but the consent read by the services is not
     * reset with it.
     */
    private final ExampleHost host = new ExampleHost();

    /**
     * Builds a new PluginManager from plugin.xml in the working directory before every test, so
     * earlier calls leave no pending callbacks behind.
     */
    @Before
    public void startHost() throws Exception {
        host.start();
    }

    /**
     * Wraps the arguments in a JSON array, which is the form cordova.exec hands to a plug-in; a
     * null element is kept as a JSON null.
     */
    private static JSONArray list(Object... values) {
        return new JSONArray(Arrays.asList(values));
    }

    /**
     * Fixes every header field and the timestamps, so the same purposes, vendors and features
     * always encode to the same string and a test can compare it with getIabString's answer.
     */
    private static TCStringEncoder.Builder tcfV2(int... purposes) {
        Instant now = Instant.parse("2026-01-01T00:00:00Z");
        TCStringEncoder.Builder builder = TCStringEncoder.newBuilder().version(2).created(now).lastUpdated(now)
                .cmpId(1).cmpVersion(1).consentScreen(1).consentLanguage("EN").vendorListVersion(1)
                .tcfPolicyVersion(2).publisherCC("FR");
        for (int purpose : purposes) {
            builder.addPurposesConsent(purpose);
        }
        return builder;
    }

    /**
     * Passing no arguments sends "[]", which is how the tests check actions that read a missing
     * argument.
     */
    private String exec(String service, String action, Object... args) {
        return host.exec(service, action, list(args).toString());
    }

    @Test
    public void consentAskAndEditAnswerFromTheHeldConsent() {
        // An empty consent string means no consent is held, so ask answers NO_ANSWER and edit
        // reports an error instead of asking.
        exec("Consent", "setConsent", "key", "", new JSONArray());
        assertEquals("OK NO_ANSWER", exec("Consent", "ask", "key"));
        assertEquals("ERROR EDIT_NOT_AVAILABLE no consent is held", exec("Consent", "edit", "key"));
        // Granting all ten v2 purposes counts as every purpose accepted, which gives
        // FULL_APPROVAL; edit then just asks again and gets the same answer.
        exec("Consent", "setConsent", "key", tcfV2(1, 2, 3, 4, 5, 6, 7, 8, 9, 10).encode(), new JSONArray());
        assertEquals("OK FULL_APPROVAL", exec("Consent", "ask", "key"));
        assertEquals("OK FULL_APPROVAL", exec("Consent", "edit", "key"));
        // The Consent service takes the asset key with each ask, and an empty one fails before any
        // consent is read.
        assertEquals("ERROR ASSET_KEY the asset key is empty", exec("Consent", "ask", ""));
    }

    @Test
    public void consentSetConsentThenReadsIt() {
        String consent = tcfV2(1, 2).addSpecialFeatureOptIns(1).encode();
        // setConsent reports nothing back to JavaScript, so the host sees no result.
        assertEquals("no result", exec("Consent", "setConsent", "key", consent, list("network-a")));
        assertEquals("OK " + consent, exec("Consent", "getIabString"));
        // Vendors for this service are matched by name against the list sent with setConsent, not
        // against the consent string.
        assertEquals("OK true", exec("Consent", "isAccepted", "network-a"));
        assertEquals("OK false", exec("Consent", "isAccepted", "network-b"));
        // The purpose number here is not the TCF purpose id: with purposes 1 and 2 granted, 1
        // answers true and 2 answers false.
        assertEquals("OK true", exec("Consent", "isPurposeAccepted", 1));
        assertEquals("OK false", exec("Consent", "isPurposeAccepted", 2));
        assertEquals("OK true", exec("Consent", "isSpecialFeatureAccepted", 1));
        assertEquals("OK false", exec("Consent", "isSpecialFeatureAccepted", 2));
    }

    @Test
    public void consentStatusFollowsTheHeldConsent() {
        // Only three arguments are sent, so no vendor list is stored with this consent.
        exec("Consent", "setConsent", "key", V1_PURPOSES_1_2);
        assertEquals("OK true", exec("Consent", "gdprApplies"));
        assertEquals("OK true", exec("Consent", "editAvailable"));
        assertEquals("OK false", exec("Consent", "hasPaid"));
        // A non-empty string that does not decode still counts as held, so only gdprApplies turns
        // false here.
        exec("Consent", "setConsent", "key", "not a consent string");
        assertEquals("OK false", exec("Consent", "gdprApplies"));
        exec("Consent", "setConsent", "key", "");
        assertEquals("OK false", exec("Consent", "editAvailable"));
    }

    @Test
    public void consentStatusOfTheChoiceManagerFollowsItsTcfVersion() {
        // Initialising the v1 service sets the choice manager to TCF v1, so the status actions
        // below read the v1 consent, not the empty v2 one.
        exec("ConsentTCFV1", "initConsent_tcfv1", "key");
        exec("ConsentTCFV1", "setConsent_tcfv1", "key", V1_PURPOSES_1_2);
        exec("ConsentTCFV2", "setConsent_tcfv2", "key", "");
        assertEquals("OK true", exec("Consent", "gdprApplies_tcfv1_v2"));
        assertEquals("OK true", exec("Consent", "editavailable_tcfv1_v2"));
        assertEquals("OK false", exec("Consent", "haspaid_tcfv1_v2"));
        // Switching the choice manager to TCF v2 makes the same actions read the empty v2 consent,
        // so both turn false.
        exec("ConsentTCFV2", "initConsent_tcfv2", "key");
        assertEquals("OK false", exec("Consent", "gdprApplies_tcfv1_v2"));
        assertEquals("OK false", exec("Consent", "editavailable_tcfv1_v2"));
    }

    @Test
    public void tcfV1AskAndEditAnswerOrErr() {
        // Initialising sends no result back; it only stores the asset key and the TCF version.
        assertEquals("no result", exec("ConsentTCFV1", "initConsent_tcfv1", "key"));
        exec("ConsentTCFV1", "setConsent_tcfv1", "key", V1_PURPOSES_1_2);
        assertEquals("OK PARTIAL_APPROVAL", exec("ConsentTCFV1", "ask_tcfv1"));
        assertEquals("OK PARTIAL_APPROVAL", exec("ConsentTCFV1", "edit_tcfv1"));
        // An empty asset key at init makes the next ask fail with error code 1, shown as the bare
        // code followed by its message.
        exec("ConsentTCFV1", "initConsent_tcfv1", "");
        assertEquals("ERROR 1 no asset key was given to initialize", exec("ConsentTCFV1", "ask_tcfv1"));
    }

    @Test
    public void tcfV1SetConsentThenReadsIt() {
        exec("ConsentTCFV1", "setConsent_tcfv1", "key", V1_PURPOSES_1_2, list("network-a"));
        assertEquals("OK " + V1_PURPOSES_1_2, exec("ConsentTCFV1", "getIabString_tcfv1"));
        assertEquals("OK true", exec("ConsentTCFV1", "isAccepted_tcfv1", "network-a"));
        assertEquals("OK false", exec("ConsentTCFV1", "isAccepted_tcfv1", "network-b"));
        assertEquals("OK true", exec("ConsentTCFV1", "isPurposeAccepted_tcfv1", 1));
        assertEquals("OK false", exec("ConsentTCFV1", "isPurposeAccepted_tcfv1", 2));
        // A v1 string carries no special features, so any feature asks false.
        assertEquals("OK false", exec("ConsentTCFV1", "isSpecialFeatureAccepted_tcfv1", 1));
    }

    @Test
    public void tcfV2InitMakesTheChoiceManagerAnswerFromTheV2Consent() {
        // Both consents are held at once; which one ask reads depends only on the last init.
        exec("ConsentTCFV1", "setConsent_tcfv1", "key", V1_ALL_PURPOSES);
        exec("ConsentTCFV2", "setConsent_tcfv2", "key", tcfV2(1).encode());
        exec("ConsentTCFV2", "initConsent_tcfv2", "key");
        // The v2 consent grants purpose 1 alone, so not every purpose is accepted but one is,
        // which gives PARTIAL_APPROVAL.
        assertEquals("OK PARTIAL_APPROVAL", exec("ConsentTCFV1", "ask_tcfv1"));
        exec("ConsentTCFV1", "initConsent_tcfv1", "key");
        // Back on TCF v1, all five v1 purposes count as every purpose, which gives FULL_APPROVAL.
        assertEquals("OK FULL_APPROVAL", exec("ConsentTCFV1", "ask_tcfv1"));
    }

    @Test
    public void tcfV2SetConsentThenReadsIt() {
        String consent = tcfV2(1, 2, 3).addVendorConsent(755).addSpecialFeatureOptIns(1).encode();
        assertEquals("no result", exec("ConsentTCFV2", "setConsent_tcfv2", "key", consent, list(42)));
        assertEquals("OK " + consent, exec("ConsentTCFV2", "getIabString_tcfv2"));
        assertEquals("OK true", exec("ConsentTCFV2", "isPurposeAccepted_tcfv2", 3));
        assertEquals("OK false", exec("ConsentTCFV2", "isPurposeAccepted_tcfv2", 4));
        assertEquals("OK true", exec("ConsentTCFV2", "isAccepted_tcfv2", 755));
        // Vendor 42 has no consent in the string but is in the list sent with it; either source
        // makes a v2 vendor accepted, while vendor 7 is in neither.
        assertEquals("OK true", exec("ConsentTCFV2", "isAccepted_tcfv2", 42));
        assertEquals("OK false", exec("ConsentTCFV2", "isAccepted_tcfv2", 7));
        assertEquals("OK true", exec("ConsentTCFV2", "isSpecialFeatureAccepted_tcfv2", 1));
        assertEquals("OK false", exec("ConsentTCFV2", "isSpecialFeatureAccepted_tcfv2", 2));
    }

    @Test
    public void tcfV2VendorAndLegitimateInterestChecks() {
        String consent = tcfV2(1, 2, 3, 4, 5, 6, 7, 8, 9, 10).addVendorConsent(755).addVendorConsent(10)
                .addVendorLegitimateInterest(755).addPurposesLITransparency(2).encode();
        exec("ConsentTCFV2", "setConsent_tcfv2", "key", consent);
        // Vendor 755 has consent, legitimate interest and all ten purposes, so every condition
        // holds; vendor 10 lacks legitimate interest and fails.
        assertEquals("OK true", exec("ConsentTCFV2", "isAllVendorConditionsMet_tcfv2", 755));
        assertEquals("OK false", exec("ConsentTCFV2", "isAllVendorConditionsMet_tcfv2", 10));
        assertEquals("OK true", exec("ConsentTCFV2", "isLiPurposeMet_tcfv2", 2));
        assertEquals("OK false", exec("ConsentTCFV2", "isLiPurposeMet_tcfv2", 3));
        assertEquals("OK true", exec("ConsentTCFV2", "isLiVendorMet_tcfv2", 755));
        assertEquals("OK false", exec("ConsentTCFV2", "isLiVendorMet_tcfv2", 10));
        // This check ignores legitimate interest, so vendor 10 passes on its consent plus all
        // purposes, while vendor 11 has no consent.
        assertEquals("OK true", exec("ConsentTCFV2", "isVendorAndItsPurposesAccepted_tcfv2", 10));
        assertEquals("OK false", exec("ConsentTCFV2", "isVendorAndItsPurposesAccepted_tcfv2", 11));
        // Purpose 2 has legitimate-interest transparency and at least one vendor (755) has
        // legitimate interest, so it passes; purpose 3 lacks the transparency bit.
        assertEquals("OK true", exec("ConsentTCFV2", "isVendorsLiAndLiPurposeMet_tcfv2", 2));
        assertEquals("OK false", exec("ConsentTCFV2", "isVendorsLiAndLiPurposeMet_tcfv2", 3));
    }

    @Test
    public void unknownActionsAndMissingArgumentsGetCordovasErrors() {
        // Cordova sends INVALID_ACTION when a service does not know the action, and the v1 and v2
        // actions are only found on their own services.
        assertEquals("INVALID_ACTION Invalid action", exec("Consent", "askConsent"));
        assertEquals("INVALID_ACTION Invalid action", exec("ConsentTCFV1", "ask"));
        assertEquals("INVALID_ACTION Invalid action", exec("ConsentTCFV2", "ask_tcfv2"));
        // A missing argument makes reading the JSON array fail, which Cordova reports as
        // JSON_EXCEPTION.
        assertEquals("JSON_EXCEPTION JSON error", exec("Consent", "ask"));
        assertEquals("JSON_EXCEPTION JSON error", exec("ConsentTCFV2", "isPurposeAccepted_tcfv2"));
    }

    @Test
    public void purposeNumbersOutsideZeroToFourAreRefused() {
        exec("Consent", "setConsent", "key", V1_ALL_PURPOSES);
        exec("ConsentTCFV1", "setConsent_tcfv1", "key", V1_ALL_PURPOSES);
        // With every v1 purpose granted, 4 still answers true while 5 and -1 answer false, so only
        // numbers from zero to four reach a purpose.
        assertEquals("OK true", exec("Consent", "isPurposeAccepted", 4));
        assertEquals("OK false", exec("Consent", "isPurposeAccepted", 5));
        assertEquals("OK false", exec("Consent", "isPurposeAccepted", -1));
        assertEquals("OK true", exec("ConsentTCFV1", "isPurposeAccepted_tcfv1", 4));
        assertEquals("OK false", exec("ConsentTCFV1", "isPurposeAccepted_tcfv1", 5));
    }

    @Test
    public void setConsentWithoutAVendorListAcceptsNoListedVendor() {
        exec("ConsentTCFV1", "setConsent_tcfv1", "key", V1_PURPOSES_1_2, list("network-a"));
        // A second setConsent without a list replaces the stored vendors as well as the string, so
        // network-a is no longer accepted.
        exec("ConsentTCFV1", "setConsent_tcfv1", "key", V1_ALL_PURPOSES);
        assertEquals("OK " + V1_ALL_PURPOSES, exec("ConsentTCFV1", "getIabString_tcfv1"));
        assertEquals("OK false", exec("ConsentTCFV1", "isAccepted_tcfv1", "network-a"));
        // JavaScript's null or undefined for the list comes as a JSON null.
        assertEquals("no result", exec("Consent", "setConsent", "key", V1_PURPOSES_1_2, null));
        assertEquals("OK " + V1_PURPOSES_1_2, exec("Consent", "getIabString"));
        assertEquals("no result", exec("ConsentTCFV1", "setConsent_tcfv1", "key", V1_PURPOSES_1_2, null));
        assertEquals("OK " + V1_PURPOSES_1_2, exec("ConsentTCFV1", "getIabString_tcfv1"));
        String v2 = tcfV2(1).encode();
        assertEquals("no result", exec("ConsentTCFV2", "setConsent_tcfv2", "key", v2, null));
        assertEquals("OK " + v2, exec("ConsentTCFV2", "getIabString_tcfv2"));
    }

    @Test
    public void errorMessagesFallBackToTheBareCode() {
        // The message is the error code, then a space and the text; an empty or null text leaves
        // the bare code.
        assertEquals("3 no network", ConsentUtils.formatErrorMessage(new OguryError(3, "no network")));
        assertEquals("3", ConsentUtils.formatErrorMessage(new OguryError(3, "")));
        assertEquals("3", ConsentUtils.formatErrorMessage(new OguryError(3, null)));
    }
}
