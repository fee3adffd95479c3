/*
 * Lists image files found by walking the public Pictures and DCIM folders, sorts them newest first
 * by file modification time, and shows them as a grid of thumbnails with check boxes. The
 * selection lives in resultList, seeded from the caller's list. Each tap toggles a path up to the
 * limit, then refreshes the done label's count and redraws the grid so the boxes follow the list.
 * The done button hands the list back to the caller and closes the screen.
 */
package com.syvetor.swindr.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.syvetor.swindr.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Picks images from the device's Pictures and DCIM folders, newest first. default_list holds the
 * paths chosen before; done returns the choice as select_result with RESULT_OK. At most
 * max_select_count (6 by default) can be chosen.
 */
public class MultiImageSelectorActivity extends Activity {

    /**
     * Absolute paths of every image found; filled once in onCreate and not changed afterwards, so
     * grid positions stay stable.
     */
    private final ArrayList<String> images = new ArrayList<String>();
    /**
     * Selected paths in the order chosen; its size, including seeded paths that are not in the
     * grid, is what the limit checks.
     */
    private ArrayList<String> resultList;
    private int max;
    private TextView tv_done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_multiimageselector);

        // A caller that passes no count gets 6; a value of 0 or less refuses every new pick, since
        // size() >= max is then already true.
        max = getIntent().getIntExtra("max_select_count", 6);
        resultList = getIntent().getStringArrayListExtra("default_list");
        if (resultList == null) {
            resultList = new ArrayList<String>();
        }
        // Both folders are walked recursively before the sort; a folder that cannot be listed adds
        // nothing.
        AddImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        AddImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        Collections.sort(images, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // The arguments are swapped, b before a, to sort descending: a file modified at
                // 2000 ms comes before one at 1000 ms. lastModified is 0 for a file that has
                // vanished, so it sorts last.
                return Long.compare(new File(b).lastModified(), new File(a).lastModified());
            }
        });

        tv_done = (TextView) findViewById(R.id.tv_done);
        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the same list the grid edited, including any seeded entries left
                // untouched.
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("select_result", resultList));
                finish();
            }
        });
        // Called once here so the label shows the seeded count before any tap, for example 2 of 6.
        ShowDone();

        GridView gridview = (GridView) findViewById(R.id.gridview_image);
        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_multiimage, parent, false);
                }
                String path = images.get(position);
                // The grid reuses convertView, so the image and the check box below are both set
                // again on every bind from the row's path and resultList.
                Glide.with(MultiImageSelectorActivity.this).load(new File(path)).centerCrop()
                        .into((ImageView) convertView.findViewById(R.id.img_image));
                ((CheckBox) convertView.findViewById(R.id.cb_check)).setChecked(resultList.contains(path));
                return convertView;
            }
        };
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = images.get(position);
                // Three cases: a selected path is removed; at the limit a new path is refused with
                // a toast and nothing is redrawn; otherwise the path is appended. With max 6 and 6
                // chosen, only unchecking works.
                if (resultList.contains(path)) {
                    resultList.remove(path);
                } else if (resultList.size() >= max) {
                    Toast.makeText(MultiImageSelectorActivity.this, getString(R.string.picker_max_tip, max),
                            Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    resultList.add(path);
                }
                ShowDone();
                // Redraws every cell so the check boxes match resultList.
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void ShowDone() {
        // picker_done is formatted with the count and the limit, in that order.
        tv_done.setText(getString(R.string.picker_done, resultList.size(), max));
    }

    /** Adds the image files under dir, skipping hidden ones such as thumbnail folders. */
    private void AddImages(File dir) {
        // listFiles gives null for a missing or unreadable folder, for example when storage is not
        // mounted; that folder then adds nothing.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Names starting with a dot are skipped for both files and folders, so a hidden
            // folder's whole subtree is left out.
            if (file.getName().startsWith(".")) {
                continue;
            }
            // Folders are walked into at any depth; any other entry is tested against the
            // extension pattern.
            if (file.isDirectory()) {
                AddImages(file);
            } else if (file.getName().toLowerCase().matches(".+\\.(jpe?g|png|gif|bmp|webp)")) {
                // Reached only when the lowercased name has at least one character, a dot and one
                // of these extensions, so "IMG.JPG" and "a.jpeg" match but "photo.tiff" does not.
                images.add(file.getAbsolutePath());
            }
        }
    }
}
