// Stand-in for the engine's outside code (its binary messenger), which can't be had here.
package channels;

import java.nio.ByteBuffer;

/** Carries binary messages between the platform and the Dart side, on named channels. */
public interface Messenger {
    interface Reply {
        /** reply is null for an empty reply. */
        void reply(ByteBuffer reply);
    }

    interface Handler {
        void onMessage(ByteBuffer message, Reply reply);
    }

    /** Sends a message to the Dart side; callback, when not null, gets its reply. */
    void send(String channel, ByteBuffer message, Reply callback);

    /** Sets the handler of the channel's incoming messages; null clears it. */
    void setHandler(String channel, Handler handler);
}
