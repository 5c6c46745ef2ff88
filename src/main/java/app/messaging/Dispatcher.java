package app.messaging;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import channels.Messenger;

/**
 * The platform half of the engine's messaging. Messages from the Dart side reach their channel's
 * handler through the task executor, in order, and the handler's reply goes back under the
 * message's replyId; messages to the Dart side go to its onMessage, and its replies reach the
 * callback of the message they answer.
 */
public class Dispatcher implements Messenger, MessageCallback {
  public interface TaskExecutor {
    void execute(Runnable command);
  }

  private final MessageCallback dartSide;
  private final TaskExecutor executor;
  private final Map<String, Messenger.Handler> handlers = new ConcurrentHashMap<>();
  private final Map<Integer, Messenger.Reply> pendingReplies = new ConcurrentHashMap<>();
  private final AtomicInteger nextReplyId = new AtomicInteger(1);

  public Dispatcher(MessageCallback dartSide, TaskExecutor executor) {
    this.dartSide = dartSide;
    this.executor = executor;
  }

  @Override
  public void send(String channel, ByteBuffer message, Messenger.Reply callback) {
    // 0 means that no reply is wanted. Ids start at 1, so 0 never names a pending callback.
    int replyId = 0;
    if (callback != null) {
      // getAndIncrement gives each of several concurrent senders a distinct id.
      replyId = nextReplyId.getAndIncrement();
      // The callback is stored before the message leaves, so a reply that comes back at once still
      // finds it.
      pendingReplies.put(replyId, callback);
    }
    dartSide.onMessage(channel, message, replyId, 0);
  }

  @Override
  public void setHandler(String channel, Messenger.Handler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  /** A message from the Dart side; a channel with no handler gets an empty reply. */
  @Override
  public void onMessage(final String channel, final ByteBuffer message, final int replyId, long messageData) {
    executor.execute(() -> {
      // The handler is looked up when the task runs, so a handler set or removed after the message
      // arrived is the one that applies.
      Messenger.Handler handler = handlers.get(channel);
      if (handler == null) {
        // An empty reply still goes back, so the Dart side is not left waiting.
        dartSide.onReply(replyId, null);
      } else {
        handler.onMessage(message, reply -> dartSide.onReply(replyId, reply));
      }
    });
  }

  /** The Dart side's reply to a message sent with a callback. */
  @Override
  public void onReply(int replyId, final ByteBuffer reply) {
    // remove() means each callback runs at most once. An unknown or repeated replyId is ignored.
    final Messenger.Reply callback = pendingReplies.remove(replyId);
    if (callback != null) {
      executor.execute(() -> callback.reply(reply));
    }
  }
}
