/*
 * Holds the settings of a file chooser and builds the dialog. createDialog stacks a path label, a
 * FileBrowserView and, in save mode, a one-line name field into an AlertDialog whose two buttons
 * call the given listeners. FileBrowserView reads saveMode, directoryLabel, extensionFilter,
 * restrictToInitialPath and the static icon map from this object. getSelectedPath asks the view
 * for the result, so createDialog must run first.
 */
package com.prilaren.utility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * BrowserConfig
 *  The file browser dialog: title, current path, the FileBrowserView list and, in save mode, the
 *  name line. Open mode chooses an existing file; save mode names a file to write.
 */
public final class BrowserConfig {

    /**
     * Icons by key: "." for directories, ".." for going up, a lowercase extension such as ".vsd",
     * or "*" for any other file.
     */
    static final HashMap iconMap = new HashMap();

    // Read by FileBrowserView
    final boolean saveMode;
    /**
     * Holds the fileName constructor argument: the proposed name in save mode, and null from the
     * open-mode constructor.
     */
    final String directoryLabel;
    /**
     * Filled only by setFileExtensions.
     */
    final ArrayList extensionFilter = new ArrayList();
    /**
     * Not changed anywhere in this class, so it starts and stays false unless set from outside.
     */
    boolean restrictToInitialPath = false;

    private Context context;
    private DialogInterface.OnClickListener okListener;
    private DialogInterface.OnClickListener cancelListener;
    private String title;
    private String okText;
    private String cancelText;
    private String startPath;
    /**
     * Null until createDialog runs, so getSelectedPath needs a dialog to have been built.
     */
    private FileBrowserView browser = null;

    /**
     * Open mode: a file is chosen from the list.
     */
    public BrowserConfig(Window window, DialogInterface.OnClickListener okListener,
                         DialogInterface.OnClickListener cancelListener, String title,
                         String okText, String cancelText, String path) {
        // Delegates with saveMode false and a null file name.
        this(window, okListener, cancelListener, title, okText, cancelText, path, false, null);
    }

    /**
     * Save mode when saveMode is true: fileName is the proposed name in the name line.
     */
    public BrowserConfig(Window window, DialogInterface.OnClickListener okListener,
                         DialogInterface.OnClickListener cancelListener, String title,
                         String okText, String cancelText, String path,
                         boolean saveMode, String fileName) {
        // Only the window's context is kept; the window itself is not stored.
        this.context = window.getContext();
        this.okListener = okListener;
        this.cancelListener = cancelListener;
        this.title = title;
        this.okText = okText;
        this.cancelText = cancelText;
        this.startPath = path;
        this.saveMode = saveMode;
        this.directoryLabel = fileName;
    }

    /**
     * Only files with these extensions are listed, e.g. { ".vsd" }; directories always are.
     */
    public void setFileExtensions(String[] extensions) {
        // Replaces any earlier list instead of adding to it.
        extensionFilter.clear();
        for (String extension : extensions) {
            extensionFilter.add(extension);
        }
    }

    /**
     * Affects only dialogs built after the call, because createDialog passes startPath to a new
     * FileBrowserView.
     */
    public void setStartPath(String path) {
        startPath = path;
    }

    /**
     * Builds the dialog; the list starts at the start path.
     */
    public Dialog createDialog() {
        Resources res = context.getResources();
        // The shared static map is filled again on every createDialog from this context's
        // resources, and put replaces the earlier entries under the same keys.
        iconMap.put(".", res.getDrawable(android.R.drawable.ic_menu_agenda));
        iconMap.put("..", res.getDrawable(android.R.drawable.arrow_up_float));
        iconMap.put("*", res.getDrawable(android.R.drawable.ic_menu_save));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView pathView = new TextView(context);
        layout.addView(pathView);

        // A new browser is made for each dialog and replaces any earlier one, so getSelectedPath
        // follows the most recently built dialog.
        browser = new FileBrowserView(this, context, startPath);
        browser.setParentView(pathView);
        // The list takes what room is left, so the name line stays visible.
        layout.addView(browser, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        if (saveMode) {
            EditText nameView = new EditText(context);
            nameView.setSingleLine();
            layout.addView(nameView);
            // The name field goes to the browser, which joins it to the chosen directory for the
            // save-mode path.
            browser.setTitleView(nameView);
        }

        // The dialog is returned without being shown.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(okText, okListener)
                .setNegativeButton(cancelText, cancelListener)
                .create();
    }

    /**
     * The chosen file, or in save mode the chosen directory joined with the name line; null when
     * nothing usable is chosen.
     */
    public String getSelectedPath() {
        return browser.getSelectedPath();
    }
}
