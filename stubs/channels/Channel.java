// Stand-in for the engine's outside code (its method channel), which can't be had here.
package channels;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Method calls over a Messenger channel. A call is the UTF-8 JSON object {"method": ..., "args": ...};
 * a reply is [result], an error [code, message, details], not-implemented an empty reply.
 */
public class Channel {
    public interface Result {
        void success(Object result);

        void error(String code, String message, Object details);

        void notImplemented();
    }

    public interface Handler {
        /** args is the decoded JSON value: JSONObject, JSONArray, String, Number, Boolean or null. */
        void onMethodCall(String method, Object args, Result result);
    }

    private final Messenger messenger;
    private final String name;

    public Channel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Calls the method on the Dart side; its reply is not awaited. */
    public void invokeMethod(String method, Object args) {
        try {
            JSONObject call = new JSONObject().put("method", method).put("args", JSONObject.wrap(args));
            messenger.send(name, encode(call), null);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Sets the handler of the Dart side's calls; null clears it. */
    public void setHandler(final Handler handler) {
        if (handler == null) {
            messenger.setHandler(name, null);
            return;
        }
        messenger.setHandler(name, (message, reply) -> {
            try {
                JSONObject call = new JSONObject(StandardCharsets.UTF_8.decode(message).toString());
                Object args = call.opt("args");
                handler.onMethodCall(call.getString("method"), args == JSONObject.NULL ? null : args, new Result() {
                    @Override
                    public void success(Object result) {
                        reply.reply(encode(new JSONArray().put(JSONObject.wrap(result))));
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        reply.reply(encode(new JSONArray().put(code).put(message).put(JSONObject.wrap(details))));
                    }

                    @Override
                    public void notImplemented() {
                        reply.reply(null);
                    }
                });
            } catch (JSONException e) {
                reply.reply(encode(new JSONArray().put("error").put("Bad call: " + e.getMessage()).put(JSONObject.NULL)));
            }
        });
    }

    private static ByteBuffer encode(Object json) {
        return ByteBuffer.wrap(json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
