/*
 * Receives replies by reply id, and incoming messages on a named channel.
 */
package app.messaging;

import java.nio.ByteBuffer;

public interface MessageCallback {
  void onReply(int replyId, ByteBuffer reply);

  void onMessage(String channel, ByteBuffer message, int replyId, long messageData);
}
