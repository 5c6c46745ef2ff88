/*
 * Connects a GarneDorHandler to a fixed channel name when the plugin attaches to an engine, and
 * unhooks it on detach. Kotlin null checks throw if the binding or its context is null.
 */
package app.garnedor;

import android.content.Context;

import channels.Channel;
import kotlin.jvm.internal.Intrinsics;
import plugins.EnginePlugin;

public final class GarneDorPlugin implements EnginePlugin {

    private Channel channel;
    private GarneDorHandler handler;

    @Override
    public void onAttachedToEngine(EnginePlugin.Binding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");

        // Both sides must use this exact channel name for messages to reach the handler.
        channel = new Channel(binding.getMessenger(), "com.octo.flutter/garnedor_wrapper");
        Context context = binding.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(context, "getApplicationContext(...)");
        handler = new GarneDorHandler(channel, context);
        channel.setHandler(handler);
    }

    @Override
    public void onDetachedFromEngine(EnginePlugin.Binding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        // The handler is removed from the channel before dispose runs, so no new message reaches a
        // disposed handler.
        if (channel != null) channel.setHandler(null);
        if (handler != null) handler.dispose();
        channel = null;
    }
}
