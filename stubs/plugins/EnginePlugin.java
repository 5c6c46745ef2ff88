// Stand-in for the engine's outside code (its plug-in interface), which can't be had here.
package plugins;

import android.content.Context;

import channels.Messenger;

/** A plug-in the engine attaches to, and later detaches from, its messenger. */
public interface EnginePlugin {
    class Binding {
        private final Context applicationContext;
        private final Messenger messenger;

        public Binding(Context applicationContext, Messenger messenger) {
            this.applicationContext = applicationContext;
            this.messenger = messenger;
        }

        public Context getApplicationContext() {
            return applicationContext;
        }

        public Messenger getMessenger() {
            return messenger;
        }
    }

    void onAttachedToEngine(Binding binding);

    void onDetachedFromEngine(Binding binding);
}
