/*
 * Fans events out to the listeners of one process-wide instance, in the order they were added. The
 * CopyOnWriteArrayList lets a listener add or remove listeners during a callback: the loop walks a
 * snapshot, so a listener removed mid-dispatch still gets the current event.
 */
package com.zentatix.lib.core;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the registered listeners that the configuration changed or that consent was saved.
 */
public class TCEventManager {
    public interface TCEventListener {
        void onConfigurationChanged(String name, boolean saveReset, boolean forceConsent);

        void onConsentUpdated(Map<String, String> consent);
    }

    private static final TCEventManager instance = new TCEventManager();
    private final List<TCEventListener> listeners = new CopyOnWriteArrayList<>();

    public static TCEventManager getInstance() {
        return instance;
    }

    public void addListener(TCEventListener listener) {
        // A listener added twice hears each event twice; removeListener takes out only one
        // occurrence.
        listeners.add(listener);
    }

    public void removeListener(TCEventListener listener) {
        listeners.remove(listener);
    }

    public void callOnConfigurationChanged(String name, boolean saveReset, boolean forceConsent) {
        for (TCEventListener listener : listeners) {
            listener.onConfigurationChanged(name, saveReset, forceConsent);
        }
    }

    public void callOnConsentUpdated(Map<String, String> consent) {
        for (TCEventListener listener : listeners) {
            listener.onConsentUpdated(consent);
        }
    }
}
