// Stand-in for LFilePicker's picking screen (com.leon.lfilepickerlibrary, not on Maven Central): browse folders, tap a file, get its path back.
package com.leon.lfilepickerlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import app.model2.AppSettings;

/**
 * Reads the options from the "param" extra as app.filepicker.FilePickerBuilder packs them: start
 * folder (title, else summary, else external storage), file types (tags), largest size
 * (timestamp, 0 for any) and whether hidden entries show (active). The result carries the tapped
 * file under "paths".
 */
public class LFilePickerActivity extends Activity {
    private AppSettings params;
    private File folder;
    private final ArrayList<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        params = (AppSettings) getIntent().getSerializableExtra("param");
        if (params == null) params = new AppSettings();
        String start = params.getTitle() != null ? params.getTitle() : params.getSummary();
        folder = start != null ? new File(start) : Environment.getExternalStorageDirectory();
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> open(entries.get(position)));
        setContentView(list);
        show(folder);
    }

    private void open(File file) {
        if (file.isDirectory()) {
            show(file);
            return;
        }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(file.getAbsolutePath());
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("paths", paths));
        finish();
    }

    private void show(File dir) {
        folder = dir;
        setTitle(dir.getAbsolutePath());
        entries.clear();
        adapter.clear();
        File up = dir.getParentFile();
        if (up != null && up.canRead()) {
            entries.add(up);
            adapter.add("..");
        }
        File[] files = dir.listFiles();
        if (files == null) files = new File[0];
        Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory()
                ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
        for (File file : files) {
            if (!params.isActive() && file.isHidden()) continue;
            if (file.isFile() && !accepts(file)) continue;
            entries.add(file);
            adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
    }

    private boolean accepts(File file) {
        if (params.getTimestamp() > 0 && file.length() > params.getTimestamp()) return false;
        String[] types = params.getTags();
        if (types == null || types.length == 0) return true;
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String type : types) {
            if (name.endsWith(type.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        File up = folder.getParentFile();
        String start = params.getTitle() != null ? params.getTitle() : params.getSummary();
        if (up != null && up.canRead() && (start == null || !folder.getAbsolutePath().equals(start))) show(up);
        else super.onBackPressed();
    }
}
