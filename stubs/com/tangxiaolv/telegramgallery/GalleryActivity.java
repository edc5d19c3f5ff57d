package com.tangxiaolv.telegramgallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Replacement for the Telegram gallery picker (the library is not served): lists the picture files
 * in the app's pictures folder; a tap returns that path, in a list, in the "PHOTOS" extra.
 */
public class GalleryActivity extends Activity {

    public static void openActivity(Activity activity, int requestCode, GalleryConfig config) {
        activity.startActivityForResult(new Intent(activity, GalleryActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> paths = new ArrayList<>();
        File folder = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File[] files = folder == null ? null : folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isFile() && file.getName().toLowerCase(Locale.ROOT).matches(".*\\.(jpe?g|png|webp|gif|bmp)")) {
                paths.add(file.getAbsolutePath());
            }
        }
        Collections.sort(paths);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
        list.setOnItemClickListener((parent, view, position, id) -> {
            ArrayList<String> picked = new ArrayList<>(Collections.singletonList(paths.get(position)));
            setResult(RESULT_OK, new Intent().putExtra("PHOTOS", picked));
            finish();
        });
        setContentView(list);
    }
}
