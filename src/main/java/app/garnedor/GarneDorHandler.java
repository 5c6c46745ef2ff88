/*
 * Bridges the consent library and the Dart side over a Channel: the "init" and "showPrivacyCenter"
 * calls go to TCPrivacy and the TCPrivacyCenter activity, and library events go back as channel
 * invocations. The constructor registers the handler with the process-wide TCEventManager, so
 * events keep flowing until dispose removes it.
 */
package app.garnedor;

import android.content.Context;
import android.content.Intent;

import com.zentatix.lib.core.TCEventManager;
import com.zentatix.lib.privacy.TCPrivacy;
import com.zentatix.lib.privacy.TCPrivacyCenter;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import channels.Channel;

/**
 * Answers the Dart side's calls on the plug-in's channel, and tells it of consent events while
 * attached.
 */
final class GarneDorHandler implements Channel.Handler, TCEventManager.TCEventListener {

    private final Channel channel;
    private final Context context;

    GarneDorHandler(Channel channel, Context context) {
        this.channel = channel;
        this.context = context;
        TCEventManager.getInstance().addListener(this);
    }

    @Override
    public void onMethodCall(String method, Object args, Channel.Result result) {
        switch (method) {
            case "init":
                TCPrivacy.getInstance().init(context);
                result.success(null);
                break;
            case "showPrivacyCenter":
                Intent intent = new Intent(context, TCPrivacyCenter.class);
                // startActivity from a Context that is not an Activity needs
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String startScreen = optionalString(args, "startScreen");
                // Each extra is set only when present, so an absent one leaves the activity's
                // default in place.
                if (startScreen != null) intent.putExtra("kTCPC_START_SCREEN", startScreen);
                String title = optionalString(args, "title");
                if (title != null) intent.putExtra("TC_Custom_Title", title);
                context.startActivity(intent);
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }

    private static String optionalString(Object args, String key) {
        // Args that are not a JSONObject, a missing key, or a value that is not a String (say a
        // number given as title) all give null.
        Object value = args instanceof JSONObject ? ((JSONObject) args).opt(key) : null;
        return value instanceof String ? (String) value : null;
    }

    @Override
    public void onConfigurationChanged(String name, boolean saveReset, boolean forceConsent) {
        // The three event fields go over as one map keyed by their parameter names.
        Map<String, Object> event = new HashMap<>();
        event.put("name", name);
        event.put("saveReset", saveReset);
        event.put("forceConsent", forceConsent);
        channel.invokeMethod("onConfigurationChanged", event);
    }

    @Override
    public void onConsentUpdated(Map<String, String> consent) {
        // The consent map goes over as received.
        channel.invokeMethod("onConsentUpdated", consent);
    }

    /** Stops the events to the Dart side. */
    void dispose() {
        TCEventManager.getInstance().removeListener(this);
    }
}
