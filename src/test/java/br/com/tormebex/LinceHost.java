package br.com.tormebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import androidx.appcompat.app.AppCompatActivity;
import br.gov.tordetra.lince.integration.LinceReaderService;
import java.util.ArrayList;
import java.util.List;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Plays the Cordova app's part for the plug-in under Robolectric: an activity, Cordova's own
 * CordovaInterfaceImpl, the plug-in initialised as PluginManager does, one action called as cordova.exec
 * does, the camera's answer handed back as CordovaActivity does, and the service that the plug-in starts.
 * mvn test leaves it out; run one action with
 * mvn -B -q test -Dtest=LinceHost -Daction=ACTION [-Dargs='JSON array'] [-Dscan='scanned text']
 */
@RunWith(RobolectricTestRunner.class)
public class LinceHost {
    final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
    final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
    final LinceIntegrationPlugin plugin = new LinceIntegrationPlugin();
    final List<PluginResult> results = new ArrayList<>();
    Intent capture;

    {
        plugin.privateInitialize("LinceIntegration", cordova, null, new CordovaPreferences());
    }

    /** Calls the action; a capture screen it opens is answered with scan (null: no result intent). */
    List<PluginResult> exec(String action, String args, String scan) throws Exception {
        CallbackContext callbackContext = new CallbackContext("LinceIntegration0", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
        if (!plugin.execute(action, new JSONArray(args), callbackContext)) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        }
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started != null) {
            capture = started.intent;
            Intent scanned = scan == null ? null : new Intent().putExtra("SCAN_RESULT", scan);
            if (scanned != null && action.equals("scanQRCodeData")) {
                scanned.putExtra("SCAN_RESULT_BYTE_SEGMENTS_0", Base64.decode(scan, Base64.DEFAULT));
            }
            cordova.onActivityResult(started.requestCode, Activity.RESULT_OK, scanned);
        }
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(LinceReaderService.class, service).create().startCommand(0, 1);
            // the service reads on its own thread; its broadcast reaches the plug-in through the main looper
            for (long end = System.currentTimeMillis() + 10_000; results.isEmpty() && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        return results;
    }

    @Test
    public void run() throws Exception {
        for (PluginResult result : exec(System.getProperty("action"), System.getProperty("args", "[]"), System.getProperty("scan"))) {
            System.out.println(PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
        }
    }
}
