// Stand-in for the engine's outside code (its handler factory), which can't be had here;
// hands on to androidx.core's HandlerCompat.
package handlers;

import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

public final class HandlerFactory {
    private HandlerFactory() {
    }

    /** A handler on the looper whose messages are not held back by vsync. */
    public static Handler create(Looper looper) {
        return HandlerCompat.createAsync(looper);
    }
}
