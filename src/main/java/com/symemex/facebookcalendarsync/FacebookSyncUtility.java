package com.symemex.facebookcalendarsync;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Helpers shared by the sync and the birthday setup. The log files are the .txt files that
 * DebugActivity lists from the app's files folder; writing them never throws.
 */
public class FacebookSyncUtility {
    private static final String TAG = "FacebookSyncUtility";

    /**
     * iCal PARTSTAT values mapped to Graph RSVP statuses, which name the event's calendar.
     */
    public static final HashMap<String, String> FBStatusMap = new HashMap<String, String>();

    static {
        FBStatusMap.put("ACCEPTED", "attending");
        FBStatusMap.put("TENTATIVE", "unsure");
        FBStatusMap.put("DECLINED", "declined");
        FBStatusMap.put("NEEDS-ACTION", "not_replied");
    }

    /**
     * Returns a copy of the array without the entry at index.
     */
    public static JSONArray removeFromArray(JSONArray array, int index) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (i != index)
                result.put(array.opt(i));
        }
        return result;
    }

    public static void writeLogFile(Context context, String name, String text) {
        writeFile(context.getFilesDir(), name, text);
    }

    /**
     * Also writes the text under debugName in the app's external files folder, when there is one.
     */
    public static void writeLogFile(Context context, String name, String debugName, String text) {
        writeLogFile(context, name, text);
        File externalFolder = context.getExternalFilesDir(null);
        if (externalFolder != null)
            writeFile(externalFolder, debugName, text);
    }

    /**
     * Writes this app's logcat the same two ways.
     */
    public static void writeLogcatFile(Context context, String name, String debugName) {
        try {
            Process logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
            StringBuilder log = new StringBuilder();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                log.append(line).append('\n');
            }
            reader.close();
            writeLogFile(context, name, debugName, log.toString());
        } catch (Exception e) {
            Log.e(TAG, "writeLogcatFile: " + e.toString());
        }
    }

    private static void writeFile(File folder, String name, String text) {
        try {
            FileOutputStream out = new FileOutputStream(new File(folder, name));
            out.write(text.getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            Log.e(TAG, "writeLogFile (" + name + "): " + e.toString());
        }
    }
}
