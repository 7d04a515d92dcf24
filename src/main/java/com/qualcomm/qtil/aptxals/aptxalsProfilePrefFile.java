/*
 * Builds a package-name-to-audio-profile map from two JSON files in the app's files directory: the
 * OEM file is loaded first, then the user file, so user entries override OEM entries with the same
 * key. A FileObserver on that directory reloads both files whenever a file there is closed after
 * writing or deleted. CheckPrefMap resolves the profile for the focused package against this map.
 * acuAppAudioProfilePreferenceListUpdated writes the application's current list to the user file,
 * and the resulting close-write event triggers the reload.
 */
package com.qualcomm.qtil.aptxals;

import android.content.Context;
import android.os.FileObserver;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class aptxalsProfilePrefFile {
    private static final String TAG = "aptxalsProfilePrefFile";
    private static final String AUTO_ADJUST = "AUTO_ADJUST";
    private static final String GAMING_MODE = "GAMING_MODE";
    private static final String HIGH_QUALITY = "HIGH_QUALITY";
    /**
     * Key of the fallback entry used for packages with no entry of their own.
     */
    private static final String DEFAULT = "*";
    private static final String oemDocName = "oem-profile-prefs.json";
    private static final String userDocName = "user-profile-prefs.json";

    private static aptxalsApplication mApp = null;
    private Context mContext = null;
    private String docPath = "";

    private String mOemPrefFilePath;
    private String mUserPrefFilePath;
    private Map<String, String> mPrefMap;

    /**
     * Static, so a later instance replaces the observer reference kept here.
     */
    private static FileObserver docFileObserver = null;

    public aptxalsProfilePrefFile(Context context) {
        mContext = context;
        mApp = (aptxalsApplication) context;
        mPrefMap = new ConcurrentHashMap<String, String>();
        if (GetFilePath()) {
            Log.i(TAG, "Profile Preferences OEM File is: " + mOemPrefFilePath);
            Log.i(TAG, "Profile Preferences User File is: " + mUserPrefFilePath);
            LoadAllPrefFiles();
        }
        // Watches the whole directory, so events from any file in it, including the two preference
        // files, cause a full reload.
        docFileObserver = new FileObserver(docPath, FileObserver.ALL_EVENTS) {
            @Override
            public void onEvent(int event, String path) {
                switch (event) {
                    case FileObserver.CLOSE_WRITE:
                    case FileObserver.DELETE:
                        LoadAllPrefFiles();
                    break;
                }
            }
        };
        docFileObserver.startWatching();
    }

    public Map<String, String> GetPrefMap() {
        return mPrefMap;
    }
    /**
     * Synchronized with LoadAllPrefFiles, so a lookup never sees the map between its clear and
     * refill. Example: with {"*":"GAMING_MODE"} and a package that has no entry, the default gives
     * GAMING_MODE, which is changed to AUTO_ADJUST; a package-specific GAMING_MODE entry is kept.
     */
    public synchronized String CheckPrefMap(String focusedPackageName) {
        String itemVal = AUTO_ADJUST;
        try {
            if (mPrefMap.containsKey(focusedPackageName)) {
                itemVal = mPrefMap.get(focusedPackageName);
            }
            else if (mPrefMap.containsKey(DEFAULT)) {
                itemVal = mPrefMap.get(DEFAULT);
                if (itemVal.equals(GAMING_MODE)) {
                    // If the DEFAULT setting is GAMING_MODE, then override to AUTO_ADJUST
                    itemVal = AUTO_ADJUST;
                }
            } else {
                itemVal = AUTO_ADJUST;
            }
            // Any string other than the three known profiles falls back to AUTO_ADJUST.
            if (!itemVal.equals(AUTO_ADJUST) &&
                !itemVal.equals(HIGH_QUALITY) &&
                !itemVal.equals(GAMING_MODE)) {
                Log.e(TAG, "CheckPrefMap invalid preference: " + itemVal);
                itemVal = AUTO_ADJUST;
            }
        } catch(Exception e) {
            Log.e(TAG,"Exception on CheckPrefMap " + e.toString());
        }
        return itemVal;
    }

    private boolean GetFilePath() {
        try {
            if (mContext == null) return false;
            docPath = mContext.getFilesDir().getAbsolutePath();
            mOemPrefFilePath = docPath + "/" + oemDocName;
            mUserPrefFilePath = docPath + "/" + userDocName;
        }
        catch(Exception e) {
            Log.e(TAG,"Exception on loading Profile Preference File resource " + e.toString());
            return false;
        }
        return true;
    }

    /**
     * Expects a JSON array of objects, each mapping package names to profile strings, for example
     * [{"com.example.game":"GAMING_MODE"},{"*":"HIGH_QUALITY"}]; array elements that are not
     * objects are skipped.
     */
    private void LoadPrefFile(String prefFilePath) {
        try {
            File jsonInputFile = new File(prefFilePath);
            if (jsonInputFile.exists()) {
                Log.i(TAG, "LoadPrefFile Profile Preference File " + prefFilePath);
                StringBuilder jsonStrBuilder = new StringBuilder();
                try (BufferedReader jsonStreamReader =
                    new BufferedReader(new InputStreamReader(new FileInputStream(jsonInputFile),"UTF-8"))) {
                    String jsonLine;
                    while ((jsonLine = jsonStreamReader.readLine()) != null) {
                        // Lines are joined without separators; JSON treats newlines as whitespace,
                        // so parsing is unaffected outside string values.
                        jsonStrBuilder.append(jsonLine);
                    }
                }
                JSONArray jsonData = new JSONArray(jsonStrBuilder.toString());
                long count = jsonData.length();
                for (int i = 0; i < count; i++) {
                    JSONObject jsonOb = jsonData.optJSONObject(i);
                    if (jsonOb != null) {
                        Iterator<String> keys = jsonOb.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String value = jsonOb.getString(key);
                            Log.i(TAG, "LoadPrefFile Profile Preference: " + key + "->" + value);
                            // Later keys overwrite earlier ones, within a file and across the OEM
                            // and user files.
                            mPrefMap.put(key, value);
                        }
                    }
                }
                // Each successfully parsed file replaces the application's list, so after a full
                // load the application holds the user file's array if it exists, otherwise the OEM
                // one.
                mApp.SetAppAudioProfilePreferenceList(jsonData.toString());
            } else {
                Log.i(TAG, "LoadPrefFile Profile Preference File " + prefFilePath + " does not exist: skipping");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception on loading Profile Preference File JSON data from " + prefFilePath + ": " + e.toString());
        }
    }

    private synchronized void LoadAllPrefFiles() {
        try {
            // Clearing first lets entries deleted from the files disappear after a reload.
            mPrefMap.clear();
            LoadPrefFile(mOemPrefFilePath);
            LoadPrefFile(mUserPrefFilePath);
        } catch (Exception e) {
            Log.e(TAG, "Exception while loading profile preference files: " + e.toString());
        }
    }

    public void acuAppAudioProfilePreferenceListUpdated() {
        String audioProfilePreferenceList = mApp.GetAppAudioProfilePreferenceList();
        try {
            // Opened with append false, so the user file is replaced, not extended.
            FileWriter file = new FileWriter(mUserPrefFilePath, false);
            file.write(audioProfilePreferenceList);
            file.close();
        } catch (Exception e) {
            Log.e(TAG, "acuAppAudioProfilePreferenceListUpdated error: " + e.toString());
            e.printStackTrace();
        }
    }
}
