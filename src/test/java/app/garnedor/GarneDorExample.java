/*
 * Drives the plug-in end to end under Robolectric through a Dispatcher built in the test, with a
 * MessageCallback that only prints what comes back. Every send is followed by idling the main
 * looper, because replies and events are delivered there and would not yet have arrived before the
 * next step. The activity is then built from the intent Robolectric recorded, and its view tree is
 * walked to print the visible text.
 */
package app.garnedor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentatix.lib.privacy.TCPrivacyCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import app.messaging.Dispatcher;
import app.messaging.MainThreadExecutor;
import app.messaging.MessageCallback;
import plugins.EnginePlugin;

/**
 * The README's start: plays the engine's part. It attaches the plug-in, sends "init" and
 * "showPrivacyCenter" as the Dart side would, prints what the Dart side receives, starts the
 * activity the plug-in asked for and prints the texts of its screen. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class GarneDorExample {
    /**
     * Channel under which the plug-in receives both method calls sent below.
     */
    private static final String CHANNEL = "com.octo.flutter/garnedor_wrapper";

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        MessageCallback dartSide = new MessageCallback() {
            @Override
            public void onReply(int replyId, ByteBuffer reply) {
                System.out.println("Dart side: reply to message " + replyId + ": " + text(reply));
            }

            @Override
            public void onMessage(String channel, ByteBuffer message, int replyId, long messageData) {
                System.out.println("Dart side: message on " + channel + ": " + text(message));
            }
        };
        // Replies and events reach dartSide through MainThreadExecutor, so they appear only after
        // the main looper is idled.
        Dispatcher dispatcher = new Dispatcher(dartSide, new MainThreadExecutor());
        // Must run before the sends, because a call made without an attached plug-in gets only a
        // bare null reply.
        new GarneDorPlugin().onAttachedToEngine(new EnginePlugin.Binding(app, dispatcher));

        // Each call is UTF-8 JSON with a method name and args. Reply ids 1 and 2 let each printed
        // reply be matched to its call.
        send(dispatcher, 1, "{\"method\":\"init\",\"args\":null}");
        send(dispatcher, 2, "{\"method\":\"showPrivacyCenter\",\"args\":{\"title\":\"Your privacy\"}}");

        // Robolectric records started intents instead of launching them. This returns null if the
        // plug-in started nothing, and the next line would then throw.
        Intent intent = shadowOf(app).getNextStartedActivity();
        System.out.println("Plug-in started: " + intent + " " + intent.getExtras());
        // setup() takes the activity through create, start and resume. Idling afterwards lets
        // posted fragment work finish before the title and texts are read.
        TCPrivacyCenter center = Robolectric.buildActivity(TCPrivacyCenter.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Privacy center, title: " + center.getSupportActionBar().getTitle());
        printTexts(center.getWindow().getDecorView());
    }

    /**
     * The last argument, 0, is passed as messageData. Idling right after the call means its reply
     * is printed before the next call is sent.
     */
    private static void send(Dispatcher dispatcher, int replyId, String call) {
        System.out.println("Dart side: sends " + call);
        dispatcher.onMessage(CHANNEL, ByteBuffer.wrap(call.getBytes(StandardCharsets.UTF_8)), replyId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks the tree depth first, so texts print in view-tree order. Hidden and empty text views
     * are skipped, and multi-line texts keep the indent prefix on every line.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  | " + ((TextView) view).getText().toString().trim().replace("\n", "\n  | "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Decoding consumes the buffer's remaining bytes, so a buffer prints only once. A null reply
     * prints as (empty).
     */
    private static String text(ByteBuffer buffer) {
        return buffer == null ? "(empty)" : StandardCharsets.UTF_8.decode(buffer).toString();
    }
}
