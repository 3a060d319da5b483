// Stand-in for the MaterialFilePicker library (no registry here serves it): only what this app calls.
// start() opens FilePickerActivity for a result.
package com.nbsp.materialfilepicker;

import android.app.Activity;
import android.content.Intent;

import com.nbsp.materialfilepicker.ui.FilePickerActivity;

import java.util.regex.Pattern;

public class MaterialFilePicker {
    private Activity activity;
    private int requestCode;
    private String rootPath;
    private boolean showHidden;
    private Pattern filter;

    public MaterialFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public MaterialFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public MaterialFilePicker withRootPath(String rootPath) {
        this.rootPath = rootPath;
        return this;
    }

    public MaterialFilePicker withHiddenFiles(boolean showHidden) {
        this.showHidden = showHidden;
        return this;
    }

    public MaterialFilePicker withFilter(Pattern filter) {
        this.filter = filter;
        return this;
    }

    public void start() {
        // Starts without checking for an activity, unlike the library, which throws when neither
        // an activity nor a fragment was given.
        Intent intent = new Intent(activity, FilePickerActivity.class)
                .putExtra(FilePickerActivity.ARG_ROOT, rootPath)
                .putExtra(FilePickerActivity.ARG_HIDDEN, showHidden)
                .putExtra(FilePickerActivity.ARG_FILTER, filter == null ? ".*" : filter.pattern());
        activity.startActivityForResult(intent, requestCode);
    }
}
