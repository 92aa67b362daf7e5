/*
 * Hands out stable integer request codes keyed by strings built from caller-supplied objects,
 * keeping a static map from key to code and a counter for the next unused code. The first call to
 * any public method creates the singleton and immediately loads a previously serialized map from
 * the app's files directory, moving the counter just past the highest stored code. Adding a new
 * code marks the map dirty. Once the singleton is registered with an activity's signal manager, an
 * "onPause" signal writes a dirty map back to disk. Map and counter access is guarded by
 * synchronizing on the singleton.
 */
package com.selverel.libs;

import android.content.Context;
import android.util.Log;

import com.selverel.libs.signal.SignalActivity;
import com.selverel.libs.signal.SignalManager;
import com.selverel.utils.AppKeys;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/**
 * Provides a variety of request code related tools. RequestCodes can be generated
 * for a key generated and supplied by one or many object arguments.
 */
public class RequestCodes implements SignalManager.SignalListener{

    private static final String TAG = "RequestCodes";
    private static final String DIR_NAME = "request_codes";
    private static final String MAP_FILE_NAME = "code_map.dat";
    /**
     * First code handed out when no saved map exists; loadCodeMap also compares the counter
     * against it to tell whether any code has been generated yet.
     */
    private static final int INITIAL_CODE = 4883;

    /**
     * Value the counter steps over so it is never issued.
     */
    private static final int SKIPPED_CODE = 11181;

    private static RequestCodes INSTANCE = null;
    /**
     * Shared counter, advanced only inside nextCode while holding the INSTANCE lock.
     */
    private static int nextCode = INITIAL_CODE;
    private static HashMap<String, Integer> codeMap = new HashMap<String, Integer>();
    /**
     * Dirty flag for the map: set when a new key is added, and cleared after a successful save or
     * after any load attempt; onSignal saves only while it is true.
     */
    private transient boolean needsSave = true;

    private RequestCodes () {
    }

    private static void ensureInstance () {
        if (INSTANCE == null) {
            // INSTANCE is assigned before loadCodeMap runs because loadCodeMap calls
            // ensureInstance again; with INSTANCE already set, that nested call returns at once
            // instead of recursing.
            INSTANCE = new RequestCodes();
            RequestCodes.loadCodeMap();
        }
    }

    /**
     * Fetches the next code we will supply.
     * @return The next int code we will supply.
     */
    private static int nextCode() {
        RequestCodes.ensureInstance();
        // Post-increments the counter and steps over reserved values. Example: with the counter at
        // 11180 the call returns 11180, the counter becomes SKIPPED_CODE (11181) and is bumped to
        // 11182, so the next call returns 11182. On a fresh start the first code returned is
        // INITIAL_CODE itself.
        synchronized (INSTANCE) {
            // Get current code and prepare next.
            int current = nextCode;
            nextCode++;

            // Avoid reserved codes
            if (nextCode == 64206) {
                nextCode++;
            } else if (nextCode == INITIAL_CODE) {
                nextCode++;
            } else if (nextCode == SKIPPED_CODE) {
                nextCode++;
            }

            return current;
        }
    }

    /**
     * Get the code for the specified key by fetching an existing one or generating a new one.
     * @param object One or many arguments to define a key.
     */
    public static int getCode(Object... object) {
        // Check for null or empty array.
        if (object == null || object.length == 0) {
            throw new RuntimeException("Input object array cannot be null or empty");
        }

        // The same arguments always build the same key, so repeated calls return the same code,
        // and after a save and reload the same code survives a restart.
        String name = buildKey(object);
        return lookupCode(name);
    }

    /**
     * Looks up the code associated with the specified code key.
     */
    private static int lookupCode(String name) {
        int code = INITIAL_CODE;

        if (name == null || name.length() == 0) {
            Log.e(TAG, "Failed to retrieve code. Code key is null.");
            // An empty key is refused too; buildKey yields an empty string when every part appends
            // nothing, for example a single empty string.
            throw new NullPointerException("name must be supplied");
        }
        RequestCodes.ensureInstance();

        // Use the code map if it is available, create new code otherwise.
        synchronized (INSTANCE) {
            if (codeMap.containsKey(name)) {
                code = codeMap.get(name);
            } else {
                // nextCode locks INSTANCE again; Java monitors are reentrant, so this nested lock
                // taken by the same thread does not block.
                code = RequestCodes.nextCode();
                codeMap.put(name, code);
                // Marks the map dirty so the next "onPause" signal persists the new entry.
                INSTANCE.needsSave = true;
            }
        }

        return code;
    }

    /**
     * Builds a code key using the specified unique object set.
     */
    public static String buildKey(Object... object) {
        String key = null;
        if (object == null || object.length == 0) {
            key = null;
        } else {
            // Parts are joined with no separator: strings appear as-is, Integer and Long as
            // decimal digits, Class objects as their full name and any other object as its class
            // name only. So ("share", 7) gives "share7", ("ab", "c") and ("a", "bc") both give
            // "abc", and two different instances of one class give the same key.
            StringBuilder builder = new StringBuilder();
            for (Object o : object) {
                if (o instanceof CharSequence) {
                    builder.append((CharSequence)o);
                } else if (o instanceof String) {
                    builder.append((String)o);
                } else if (o instanceof   Integer) {
                    builder.append(((Integer)o).intValue());
                } else if (o instanceof Long) {
                    builder.append(((Long)o).longValue());
                } else if (o instanceof Class<?>) {
                    builder.append(((Class<?>)o).getName());
                } else {
                    builder.append(o.getClass().getName());
                }
            }
            key = builder.toString();
        }

        return key;
    }

    /**
     * Only checks for an existing entry; unlike getCode it never creates a code or marks the map
     * dirty.
     */
    public static boolean hasCode(Object... object) {
        String building = null;
        if (object == null || object.length == 0) {
            return false;
        } else {
            building = buildKey(object);
        }
        return containsKey(building);
    }

    private static boolean containsKey(String name) {
        if (name == null || name.length() == 0) {
            return false;
        }
        RequestCodes.ensureInstance();
        synchronized (INSTANCE) {
            return codeMap.containsKey(name);
        }
    }

    public static void dumpCodeMap() {
        RequestCodes.ensureInstance();
        synchronized (INSTANCE) {
            int size = codeMap.size();
            if (size == 0) {
                Log.d(TAG, "codeMap is empty");
            } else if (size < 30) {
                Set<String> keys = codeMap.keySet();
                for (String key : keys) {
                    Log.d(TAG, "Key: " + key + " Value: " + codeMap.get(key));
                }
            } else {
                Log.d(TAG, "codeMap contains more than 30 items.");
            }
        }
    }

    /**
     * Saves the current known request codes to disk.
     */
    public static boolean saveCodeMap() {
        RequestCodes.ensureInstance();
        boolean result = true;
        synchronized (INSTANCE) {
            Context context = AppKeys.getContext();
            ObjectOutputStream codeOut = null;

            try {
                // The map lives in a subdirectory of the app's internal files directory; mkdir's
                // result is not checked here because the isDirectory test below catches a failed
                // creation.
                File folder = new File(context.getFilesDir(), DIR_NAME);
                if (!folder.exists()) {
                    folder.mkdir();
                }

                if (!folder.isDirectory()) {
                    throw new IOException("File path: " + folder.getPath() + " must be a directory.");
                }

                File codeFile = new File(folder, MAP_FILE_NAME);
                if (codeFile.exists()) {
                    if (!codeFile.isFile()) {
                        throw new IOException("File path: " + codeFile.getPath() + " must be a data file.");
                    }
                    // Any old file is removed and the whole map rewritten with Java serialization,
                    // so the file holds a complete snapshot rather than increments.
                    codeFile.delete();
                }

                try {
                    codeOut = new ObjectOutputStream(new FileOutputStream(codeFile));
                    codeOut.writeObject(codeMap);
                    codeOut.close();
                    // Cleared only when writeObject and close both succeed; on failure the map
                    // stays dirty and the method returns false.
                    INSTANCE.needsSave = false;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    result = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                } finally {
                    // Releases the stream when writeObject throws; after a normal close this
                    // second close is ignored.
                    IOUtils.closeQuietly(codeOut);
                }

            } catch(IOException e) {
                e.printStackTrace();
                result = false;
            }

            return result;
        }
    }

    /**
     * Attempts to load code map information from the system storage directory.
     */
    public static boolean loadCodeMap() {
        ensureInstance();
        boolean fetched = true;
        ObjectInputStream codeIn = null;
        File codeFile = null;
        synchronized (INSTANCE) {
            Context context = AppKeys.getContext();

            // A moved counter means codes were already handed out; reading would replace the map
            // holding them, so the read is skipped and false returned.
            if (nextCode != INITIAL_CODE) {
                Log.e(TAG, "loadCodeMapFromFile must be called BEFORE generating a new one.");
                fetched = false;
            }
            File folder = new File(context.getFilesDir(), DIR_NAME);
            if (!folder.isDirectory()) {
                Log.e(TAG, "Could not find request_codes directory.");
                fetched = false;
            } else {
                codeFile = new File(folder, MAP_FILE_NAME);
                if (!codeFile.exists() || !codeFile.isFile()) {
                    fetched = false;
                }
            }

            if (fetched) {
                try {
                    codeIn = new ObjectInputStream(new FileInputStream(codeFile));
                    // Replaces the in-memory map wholesale with the deserialized one; the cast is
                    // unchecked, so the file must hold a String-to-Integer HashMap.
                    codeMap = (HashMap<String, Integer>) codeIn.readObject();
                    codeIn.close();
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "Failed to load codeMap.");
                    e.printStackTrace();
                    fetched = false;
                } catch (IOException e) {
                    Log.e(TAG, "Failed to load codeMap.");
                    e.printStackTrace();
                    fetched = false;
                } catch (ClassNotFoundException e) {
                    Log.e(TAG, "Failed to load codeMap.");
                    e.printStackTrace();
                    fetched = false;
                } finally {
                    IOUtils.closeQuietly(codeIn);
                }
            }

            if (fetched) {
                int next = INITIAL_CODE;
                Set<String> keyList = codeMap.keySet();
                for (String key : keyList) {
                    int cur = codeMap.get(key);
                    if (cur > next) {
                        next = cur;
                    }
                }
                // The counter restarts one past the largest stored code and never below
                // INITIAL_CODE + 1. Example: stored codes 4883 and 4890 give 4891; an empty stored
                // map gives 4884.
                nextCode = next + 1;
            }
            // Cleared even when nothing was loaded, so a save happens only after a new code is
            // generated.
            INSTANCE.needsSave = false;
        }
        return fetched;
    }

    public static void register(SignalActivity activity) {
        ensureInstance();
        synchronized (INSTANCE) {
            // Subscribes the singleton to the activity's signals so onSignal can save on pause.
            activity.getSignalManager().addListenerToAll(INSTANCE);
        }
    }

    /**
     * Handles signal callback.
     */
    @Override
    public void onSignal (Object sender, Comparable<?> signal, Object[] args) {
        // Only the "onPause" signal is acted on, and only when the map has unsaved entries; the
        // save runs synchronously on the thread delivering the signal.
        if (signal.equals("onPause")) {
            if (needsSave) {
                saveCodeMap();
            }
        }
    }
}
