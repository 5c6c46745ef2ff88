/*
 * Tests the plug-in's message handling under Robolectric. JSON method calls are fed to a
 * Dispatcher, and everything sent back is recorded as tagged strings in dartSide. Before each test
 * the plug-in is attached with IAB switched off, and it is detached afterwards. The tests check
 * the replies and events that reach the Dart side, their order, and the activity intent the
 * plug-in starts. They also check what a save in the real activity sends, and how replies to
 * Java-side messages are routed.
 */
package app.garnedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zentatix.lib.core.TCEventManager;
import com.zentatix.lib.privacy.TCPrivacy;
import com.zentatix.lib.privacy.TCPrivacyCenter;
import com.zentatix.lib.privacy.TCPrivacyTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.messaging.Dispatcher;
import app.messaging.MainThreadExecutor;
import app.messaging.MessageCallback;
import plugins.EnginePlugin;

@RunWith(RobolectricTestRunner.class)
public class GarneDorPluginTest {
    /**
     * Every call() goes to this channel, where the attached plug-in handles it.
     */
    private static final String CHANNEL = "com.octo.flutter/garnedor_wrapper";
    /** TCPrivacyCenter.kTCSAVE_BUTTON_ID, package-private there. */
    private static final int SAVE_BUTTON_ID = 1918237421;

    private final Application app = RuntimeEnvironment.getApplication();
    /** What reaches the Dart side: "reply <id>: <text>" and "message <channel> <id>: <text>". */
    private final List<String> dartSide = new ArrayList<>();
    /**
     * The executor defers callbacks to the main looper, so dartSide fills only when idle() runs.
     * The ordering test relies on this.
     */
    private final Dispatcher dispatcher = new Dispatcher(new MessageCallback() {
        @Override
        public void onReply(int replyId, ByteBuffer reply) {
            dartSide.add("reply " + replyId + ": " + text(reply));
        }

        @Override
        public void onMessage(String channel, ByteBuffer message, int replyId, long messageData) {
            dartSide.add("message " + channel + " " + replyId + ": " + text(message));
        }
    }, new MainThreadExecutor());
    private final GarneDorPlugin plugin = new GarneDorPlugin();
    private final EnginePlugin.Binding binding = new EnginePlugin.Binding(app, dispatcher);

    @Before
    public void setUp() {
        // IAB is switched off before attaching, so the categories and vendor keys seen in these
        // tests come from privacy.json's custom entries.
        TCPrivacy.getInstance().enableIAB = false;
        plugin.onAttachedToEngine(binding);
    }

    @After
    public void tearDown() {
        plugin.onDetachedFromEngine(binding);
    }

    /**
     * Returns a real null rather than a placeholder, so a null reply is recorded as the word null,
     * as in reply 8: null.
     */
    private static String text(ByteBuffer buffer) {
        return buffer == null ? null : StandardCharsets.UTF_8.decode(buffer).toString();
    }

    /**
     * Sends one method call as UTF-8 JSON. Its reply arrives later, tagged with replyId.
     */
    private void call(int replyId, String json) {
        dispatcher.onMessage(CHANNEL, ByteBuffer.wrap(json.getBytes(StandardCharsets.UTF_8)), replyId, 0);
    }

    /**
     * Runs everything posted to the main looper, which is where replies and events are delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initLoadsTheConfigurationAndTellsOfItsChange() throws Exception {
        // Puts a saved configuration in place before init runs.
        TCPrivacyTest.writeSavedConfiguration(app, "{\"information\":{\"version\":\"1\"}}");
        call(1, "{\"method\":\"init\",\"args\":null}");
        idle();

        assertNotNull(TCPrivacy.getInstance().getJsonParser().getPrivacyJson());
        // The two entries arrive in this order: the event, carrying reply id 0, and then the reply
        // to call 1.
        assertEquals(2, dartSide.size());
        // Everything before the first brace is the tag added by the callback. The rest is the
        // event JSON.
        JSONObject event = new JSONObject(dartSide.get(0).substring(dartSide.get(0).indexOf('{')));
        assertTrue(dartSide.get(0).startsWith("message " + CHANNEL + " 0: "));
        assertEquals("onConfigurationChanged", event.getString("method"));
        // Copying only these three keys keeps any other args fields out of the comparison.
        assertEquals("{\"name\":\"privacy\",\"saveReset\":false,\"forceConsent\":false}",
                new JSONObject(event.getJSONObject("args"), new String[] {"name", "saveReset", "forceConsent"}).toString());
        // A handled call with no result is encoded as [null], a one-element list. This differs
        // from the bare null sent for a method the plug-in does not handle.
        assertEquals("reply 1: [null]", dartSide.get(1));
    }

    @Test
    public void showPrivacyCenterStartsTheActivityWithTheGivenExtras() {
        call(2, "{\"method\":\"showPrivacyCenter\",\"args\":{\"startScreen\":\"startWithVendorScreen\",\"title\":\"Privacy\"}}");
        idle();

        // Only the reply arrives, so showPrivacyCenter sends no event.
        assertEquals(Collections.singletonList("reply 2: [null]"), dartSide);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TCPrivacyCenter.class.getName(), intent.getComponent().getClassName());
        // The mask checks only the new-task flag, which Android requires to start an activity from
        // an application context. Other flags may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // The args keys map to extras: startScreen becomes kTCPC_START_SCREEN and title becomes
        // TC_Custom_Title.
        assertEquals("startWithVendorScreen", intent.getStringExtra("kTCPC_START_SCREEN"));
        assertEquals("Privacy", intent.getStringExtra("TC_Custom_Title"));

        // With null args the intent carries no extras bundle at all, not an empty one.
        call(3, "{\"method\":\"showPrivacyCenter\",\"args\":null}");
        idle();
        assertNull(shadowOf(app).getNextStartedActivity().getExtras());
    }

    @Test
    public void messagesAreHandledInOrderAndAnUnknownMethodIsNotImplemented() {
        // Both calls are queued before idling, so nothing has been delivered yet. The two replies
        // must then come out in send order.
        call(7, "{\"method\":\"init\",\"args\":null}");
        call(8, "{\"method\":\"getConsent\",\"args\":null}");
        assertTrue(dartSide.isEmpty());
        idle();
        // init replies [null], while getConsent gets a bare null.
        assertEquals("[reply 7: [null], reply 8: null]", dartSide.toString());
    }

    @Test
    public void aSaveInThePrivacyCenterReachesTheDartSide() throws Exception {
        call(1, "{\"method\":\"init\",\"args\":null}");
        call(2, "{\"method\":\"showPrivacyCenter\",\"args\":null}");
        idle();
        // Drops the init reply and event, so only what the save produces is counted.
        dartSide.clear();
        // The intent the plug-in started opens the real activity, so the save takes the same path
        // as a user tap.
        TCPrivacyCenter center = Robolectric.buildActivity(TCPrivacyCenter.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        idle();
        // No idle follows the click, so the event must already be in dartSide when performClick
        // returns.
        center.findViewById(SAVE_BUTTON_ID).performClick();

        assertEquals(1, dartSide.size());
        JSONObject event = new JSONObject(dartSide.get(0).substring(dartSide.get(0).indexOf('{')));
        assertEquals("onConsentUpdated", event.getString("method"));
        // The event args map PRIVACY_CAT_ and PRIVACY_VEN_ keys to string values. One category and
        // one vendor are checked here, with no switch touched.
        assertEquals("2", event.getJSONObject("args").getString("PRIVACY_CAT_2"));
        assertEquals("0", event.getJSONObject("args").getString("PRIVACY_VEN_1"));
    }

    @Test
    public void detachUnhooksTheHandlerAndStopsTheEvents() {
        // After detaching, init still gets a reply, but only a bare null. An
        // onConfigurationChanged raised directly through TCEventManager no longer reaches the Dart
        // side either.
        plugin.onDetachedFromEngine(binding);
        call(4, "{\"method\":\"init\",\"args\":null}");
        idle();
        TCEventManager.getInstance().callOnConfigurationChanged("privacy", true, true);
        assertEquals(Collections.singletonList("reply 4: null"), dartSide);
    }

    @Test
    public void aReplyFromDartReachesTheCallbackOfItsMessage() {
        List<String> replies = new ArrayList<>();
        // Each message sent from the Java side gets a reply id, recorded in dartSide. The test
        // reads that id back to answer only the second message.
        dispatcher.send("other", ByteBuffer.wrap(new byte[] {1}), reply -> replies.add("first " + text(reply)));
        dispatcher.send("other", ByteBuffer.wrap(new byte[] {2}), reply -> replies.add("second " + text(reply)));
        // The regex extracts the reply id from the recorded line. For example, "message other 5:
        // x" yields 5.
        int secondId = Integer.parseInt(dartSide.get(1).replaceAll("^message other (\\d+):.*$", "$1"));
        // Answering only the second id must run only the second callback, and the first stays
        // pending.
        dispatcher.onReply(secondId, ByteBuffer.wrap("ok".getBytes(StandardCharsets.UTF_8)));
        // Idling before the check lets a callback posted to the main looper run.
        idle();
        assertEquals(Collections.singletonList("second ok"), replies);
    }
}
