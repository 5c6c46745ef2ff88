package com.zentatix.lib.core;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A JSON configuration bundled as a raw resource, with a saved copy in the app's files dir.
 * When the version of the bundled copy differs from the saved one, specificUpdate runs and the
 * bundled copy replaces the saved one.
 */
public abstract class TCConfigurationFile {
    protected String offlineName;
    private final String json;

    protected TCConfigurationFile(int resourceName, int resourceType, String offlineName, String versionPath,
                                  String extension, Context appContext) {
        this.offlineName = offlineName;
        // For example, offlineName "privacy" with no extension gives privacy.json in the files
        // dir.
        File saved = new File(appContext.getFilesDir(), offlineName + (extension != null ? extension : ".json"));
        try {
            // json is always the bundled text, even when the saved copy is kept.
            json = read(appContext.getResources().openRawResource(resourceName));
            if (saved.exists()) {
                String savedJson = read(new FileInputStream(saved));
                // If neither copy has a value at versionPath, both versions are "" and count as
                // equal, so nothing is updated.
                if (version(savedJson, versionPath).equals(version(json, versionPath))) {
                    return;
                }
                // This runs while the saved file still holds the old text, and its result is
                // ignored. Because it runs from this constructor, the subclass's own field
                // initializers have not run yet.
                specificUpdate(savedJson, json);
            }
            // This is reached when there is no saved copy, or after specificUpdate has run.
            try (OutputStream out = new FileOutputStream(saved)) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // A failure to read the resource or the saved file, or to write it, makes construction
            // fail.
            throw new IllegalStateException("Cannot read or save " + saved, e);
        }
    }

    /** Called when the saved copy's version differs from the bundled one's. */
    public abstract boolean specificUpdate(String oldData, String newData);

    /** The current configuration, as JSON text. */
    public String getJson() {
        return json;
    }

    /** The value at the path ("information/version"), or "" when the text or the path is not there. */
    private static String version(String jsonText, String versionPath) {
        try {
            JSONObject object = new JSONObject(jsonText);
            // For example, "information/version" gives ["information", "version"]: every key but
            // the last has to name an object, and the last is read as a string.
            String[] keys = versionPath.split("/");
            for (int i = 0; i < keys.length - 1; i++) {
                object = object.getJSONObject(keys[i]);
            }
            return object.getString(keys[keys.length - 1]);
        } catch (JSONException e) {
            return "";
        }
    }

    private static String read(InputStream in) throws IOException {
        // The stream passed in is closed here, even when reading fails.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
