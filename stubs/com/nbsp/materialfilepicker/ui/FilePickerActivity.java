// Stand-in for the MaterialFilePicker library's picker screen: lists the files under the root folder
// whose names match the filter and returns the one tapped as "result_file_path"; backing out cancels.
package com.nbsp.materialfilepicker.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FilePickerActivity extends ListActivity {
    public static final String ARG_ROOT = "arg_start_path";
    public static final String ARG_HIDDEN = "arg_show_hidden";
    public static final String ARG_FILTER = "arg_filter";
    public static final String RESULT_FILE_PATH = "result_file_path";

    private final List<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        collect(new File(intent.getStringExtra(ARG_ROOT)), Pattern.compile(intent.getStringExtra(ARG_FILTER)), intent.getBooleanExtra(ARG_HIDDEN, false));
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
    }

    /**
     * Walks the whole tree below the root and puts every matching file into one flat list, whereas
     * the library's picker shows one folder at a time, with its subfolders to open.
     */
    private void collect(File folder, Pattern filter, boolean showHidden) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isHidden() && !showHidden) {
                continue;
            }
            if (file.isDirectory()) {
                collect(file, filter, showHidden);
            } else if (filter.matcher(file.getName()).matches()) {
                paths.add(file.getAbsolutePath());
            }
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra(RESULT_FILE_PATH, paths.get(position)));
        finish();
    }
}
