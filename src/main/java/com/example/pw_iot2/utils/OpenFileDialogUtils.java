/*
 * Builds a Dialog whose ListView starts at the external storage directory. showFolder fills the
 * list with rows for the root, the parent if there is one, the subfolders and then the matching
 * files. It keeps a targets list beside the rows, so a clicked position maps straight to its File.
 * Clicking a folder runs showFolder again on the same ListView, which replaces the adapter and the
 * click listener. Clicking a file dismisses the dialog and passes its absolute path to the
 * callback.
 */
package com.example.pw_iot2.utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 文件选择对话框：列出文件夹和指定后缀的文件，点文件夹进入，点文件回调其路径（键 "path"）
 */
public class OpenFileDialogUtils {

    /**
     * These three strings are both row labels and keys into the images map.
     */
    private static final String ROOT = "/";
    private static final String PARENT = "..";
    private static final String FOLDER = ".";

    public interface CallbackBundle {
        void callback(Bundle bundle);
    }

    /**
     * @param suffixes 以 ";" 分隔的后缀，如 ".bin;"；空串表示全部文件
     * @param images   图标：键为 "/"、".."、"."（文件夹）、后缀（不带点）或 ""（其他文件）
     */
    public static Dialog createDialog(int id, Activity context, String title, CallbackBundle callback,
                                      String suffixes, Map<String, Integer> images) {
        Dialog dialog = new Dialog(context);
        dialog.setTitle(title);
        ListView listView = new ListView(context);
        dialog.setContentView(listView);
        showFolder(dialog, listView, Environment.getExternalStorageDirectory(), callback, suffixes, images);
        return dialog;
    }

    private static void showFolder(Dialog dialog, ListView listView, File folder, CallbackBundle callback,
                                   String suffixes, Map<String, Integer> images) {
        List<String> wanted = new ArrayList<>();
        // Example: ".bin;.HEX;" is lower-cased and split into ".bin" and ".hex", which gives
        // wanted = [bin, hex]. An empty suffixes string splits to one empty entry, which is
        // skipped, so wanted stays empty and every file matches.
        for (String suffix : suffixes.toLowerCase(Locale.ROOT).split(";")) {
            if (!suffix.isEmpty()) {
                wanted.add(suffix.startsWith(".") ? suffix.substring(1) : suffix);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        List<File> targets = new ArrayList<>();
        // The root row always comes first, so the user can jump back to "/" from any depth.
        addRow(rows, targets, ROOT, new File(ROOT), images.get(ROOT));
        if (folder.getParentFile() != null) {
            addRow(rows, targets, PARENT, folder.getParentFile(), images.get(PARENT));
        }
        // listFiles gives null for a folder it cannot read; only the navigation rows are shown
        // then.
        File[] files = folder.listFiles();
        if (files != null) {
            // Files sort by pathname, so both passes below list their entries in name order within
            // this folder.
            Arrays.sort(files);
            for (File file : files) {
                // Folders are added in a first pass and files in a second, so all folders sit
                // above all files.
                if (file.isDirectory()) {
                    addRow(rows, targets, file.getName(), file, images.get(FOLDER));
                }
            }
            for (File file : files) {
                String name = file.getName();
                // Only the text after the last dot counts. Example: "Fw.V2.BIN" gives "bin",
                // "README" gives "", and "name." gives "".
                String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
                if (file.isFile() && (wanted.isEmpty() || wanted.contains(extension))) {
                    // An extension without its own icon falls back to the "" entry.
                    Integer icon = images.get(extension);
                    addRow(rows, targets, name, file, icon != null ? icon : images.get(""));
                }
            }
        }
        listView.setAdapter(new SimpleAdapter(dialog.getContext(), rows, android.R.layout.activity_list_item,
                new String[]{"icon", "name"}, new int[]{android.R.id.icon, android.R.id.text1}));
        listView.setOnItemClickListener((parent, view, position, rowId) -> {
            // addRow appends to rows and targets together, so position indexes both lists alike.
            File target = targets.get(position);
            if (target.isDirectory()) {
                showFolder(dialog, listView, target, callback, suffixes, images);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("path", target.getAbsolutePath());
                // The dialog is dismissed before the callback runs, so the callback may open
                // another dialog.
                dialog.dismiss();
                callback.callback(bundle);
            }
        });
    }

    private static void addRow(List<Map<String, Object>> rows, List<File> targets, String name, File file, Integer icon) {
        Map<String, Object> row = new HashMap<>();
        row.put("name", name);
        row.put("icon", icon);
        rows.add(row);
        targets.add(file);
    }
}
