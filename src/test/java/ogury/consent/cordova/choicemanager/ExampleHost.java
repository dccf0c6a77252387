package ogury.consent.cordova.choicemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Xml;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: plays Cordova's part for the plug-in on Robolectric's Android. It makes an Activity,
 * a CordovaInterface on it, a web view that takes the results, and a PluginManager over the
 * features of plugin.xml; then it runs each line "service action json-args" of the file named by
 * -Dcalls and prints "service action -> STATUS message" for each result.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    private final List<String> results = new ArrayList<>();
    private PluginManager pluginManager;
    private int callbackId;

    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This collects results rather than sending them to JavaScript. All of them are kept,
        // since one call may send several.
        CordovaWebViewImpl webView = new CordovaWebViewImpl(null) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                // Boolean and other results come through getMessage, as "true" or "false".
                String message = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
                        ? result.getStrMessage() : result.getMessage();
                // The status number is turned back into its name, such as OK or INVALID_ACTION.
                results.add(PluginResult.Status.values()[result.getStatus()] + " " + message);
            }
        };
        ConfigXmlParser config = new ConfigXmlParser();
        // The path is relative, so this runs from the folder that holds plugin.xml.
        try (Reader reader = new FileReader("plugin.xml")) {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(reader);
            config.parse(xml);
        }
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), config.getPluginEntries());
    }

    /** Calls one action as cordova.exec does; answers what reached the web view, or "no result". */
    public String exec(String service, String action, String jsonArgs) {
        results.clear();
        pluginManager.exec(service, action, "callback" + (++callbackId), jsonArgs);
        // Runs whatever the plugin posted to the main thread, so its results arrive before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        return results.isEmpty() ? "no result" : String.join("; ", results);
    }

    @Test
    public void run() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Splits at most three ways, so the JSON arguments may hold spaces.
            String[] call = line.trim().split("\\s+", 3);
            // Blank lines and lines with no action are skipped.
            if (call.length > 1) {
                String jsonArgs = call.length > 2 ? call[2] : "[]";
                System.out.println(call[0] + " " + call[1] + " -> " + exec(call[0], call[1], jsonArgs));
            }
        }
    }
}
