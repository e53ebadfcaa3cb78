package com.prilaren.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * FileBrowserView
 *  The core of file browser
 *  Display one level of files relative to a root directory.
 */
final class FileBrowserView extends ListView {

    private Context context;

    // Configuration
    final BrowserConfig config;
    /**
     * Always RELATIVE, so list entries hold names relative to currentDir, and the click listener
     * rebuilds full paths from those names.
     */
    final PathMode pathMode = PathMode.RELATIVE;

    // Maintain state
    File currentDir;
    /**
     * The adapter is given this same list and the click listener indexes it by position, so list
     * order and entry order always match.
     */
    ArrayList items = new ArrayList();
    private TextView nameView = null;

    // Initial path
    private String initialPath = null;

    private TextView pathView = null;
    private OnItemClickListener itemClickListener = new BrowserItemClickListener(this);

    private File selectedFile;

    /**
     * Constructs a fully configured browser.
     *
     * @param config BrowserConfig
     * @param context the context to use
     * @param startPath the path to start at; the root path is used if it is not a directory
     */
    public FileBrowserView(BrowserConfig config, final Context context,
                             final String startPath) {

        super(context, null, android.R.attr.textViewStyle);
        this.config = config;

        // Record the context, we should use it
        this.context = context;

        // Setup and go
        initialPath = startPath;
        // initialPath is kept unchanged and compared later against currentDir when restricting
        // upward navigation.
        File path = new File(initialPath);
        if (path.isDirectory()) {   // Path exists
            browseTo(path);
        } else {                    //Path does not exist, root path is choice
            // A file or a missing path both fall back to the filesystem root.
            browseTo(new File("/"));
        }

        setSelection(0);

    }

    /**
     * Sets file to path
     */
    public boolean setPath(String path) {
        // A directory is listed; an existing file is only selected and the list stays as it is; a
        // missing path changes nothing and returns false.
        File file = new File(path);
        if (file.isDirectory()) {
            currentDir = file;
            browseTo(currentDir);
            return true;
        }
        if (file.exists()) {
            browseTo(file);
            return true;
        }
        return false;
    }

    /**
     * Sets title view
     */
    public void setTitleView(TextView view) {
        nameView = view;
        // Re-browsing fills the new name view, but also resets the selection to currentDir,
        // dropping any selected file.
        browseTo(currentDir);
    }

    /**
     * Sets parent view of file path
     */
    public void setParentView(TextView view) {
        pathView = view;
        browseTo(currentDir);
    }


    /**
     * Get the path of file which is selected
     * @return selected path
     */
    public String getSelectedPath() {

        // Save mode: a selected file gives its own path; a selected directory gives the directory
        // joined with the typed name, or null if the name is empty. Open mode: a directory gives
        // null. Save mode needs nameView to be set.
        String path = null;

        if (config.saveMode) {

            String name = nameView.getText().toString();
            StringBuffer sb = new StringBuffer(selectedFile.getAbsolutePath());

            if (!selectedFile.isFile()) {
                if (TextUtils.isEmpty(name)) {
                    // Directory is selected or empty string
                    return path;
                }

                // Adds exactly one separator, e.g. "/sdcard" + "a.txt" gives "/sdcard/a.txt",
                // while root "/" + "a.txt" gives "/a.txt".
                if (!name.startsWith("/") && !selectedFile.getAbsolutePath().endsWith("/")) {
                    // Append "/" between the name to last selected directory
                    sb.append("/");
                }

                sb.append(name);
            }

            path = sb.toString();
        } else {
            // directory could not be selected
            if (!selectedFile.isDirectory()) {
                path = selectedFile.getAbsolutePath();
            }
        }

        return path;
    }


    /*
    * Locates and displays files starting at path.
    */
    void browseTo(File path){

        // The selection is recorded first, whether or not the path is a directory.
        selectedFile = path;

        Log2.debug("[browseTo] aDirectory =" + path.getAbsolutePath());

        if (pathMode == PathMode.RELATIVE && nameView != null) {

            // In save mode with a label, a directory shows the label and a file shows only its
            // name, ready for editing as the save name.
            if(config.saveMode && config.directoryLabel != null)
            {
                if (path.isDirectory())
                {
                    nameView.setText(config.directoryLabel);
                }
                else
                    nameView.setText(path.getName());
            }
            else
                nameView.setText(path.getAbsolutePath());
        }

        // Only a directory replaces currentDir and refills the list; choosing a file leaves the
        // listing unchanged.
        if(path.isDirectory()){
            currentDir = path;
            populate(path.listFiles());

            if (pathView != null) {
                // root path, show "/". Otherwise, show absulte path
                pathView.setText(currentDir.getParent() == null ?
                                    "/" : currentDir.getAbsolutePath());
            }
        } else if (pathView != null) {
            // It's a file so, find and display parent
            pathView.setText(path.getParentFile().getName());
        }
    }

    /*
    * Fill the list
    */
    private void populate(File[] files) {

        Drawable currentIcon = null;
        Drawable dirIcon = (Drawable) BrowserConfig.iconMap.get(".");
        Drawable upIcon = (Drawable) BrowserConfig.iconMap.get("..");

        // listFiles returns null when a directory cannot be listed; it is then shown as empty.
        if (files == null) {
            files = new File[0];
        }
        items.clear();

        // Only for non-root path
        final boolean isRoot = (currentDir == null || currentDir.getParent() == null);
        final boolean isRestricted = config.restrictToInitialPath;
        // ".." is hidden at the root and, when restricted, in the initial directory. The
        // case-insensitive match is against the absolute path, so initialPath must use that same
        // form, e.g. "/sdcard" rather than "/sdcard/".
        if (!isRoot && (!isRestricted ||
            !initialPath.equalsIgnoreCase(currentDir.getAbsolutePath())))
        {
            items.add(new FileEntry("..", upIcon));
        }

        for (File file : files) {

            boolean addFile = false;
            currentIcon = null;

            if (file.isDirectory()) {
                currentIcon = dirIcon;
                addFile = true;
            } else {
                // The extension keeps its dot and is lowercased ("Song.MP3" gives ".mp3"), so
                // filter entries and icon keys must use that form.
                int dotPos = file.getName().lastIndexOf(".");
                if (dotPos >= 0) {
                    String extension = file.getName().substring(dotPos);
                    extension = extension.toLowerCase();
                    if (config.extensionFilter.isEmpty()
                        || config.extensionFilter.contains(extension))
                    {
                        currentIcon = (Drawable) BrowserConfig.iconMap.get(extension);
                        addFile = true;
                    } else {
                        addFile = false;
                    }
                } else {
                    // Files without an extension are only added when there is no filter
                    addFile = config.extensionFilter.isEmpty();
                }

                // Falls back to the "*" icon; if that is absent too, the file is skipped below. A
                // directory with no "." icon is skipped as well.
                if (addFile && currentIcon == null) {
                    //Set use default icon
                    currentIcon = (Drawable) BrowserConfig.iconMap.get("*");
                    addFile = true;
                }
            }

            if (!addFile || currentIcon == null) {
                continue;
            }

            // Save mode lists only writable entries, directories included.
            if (config.saveMode && !file.canWrite()) {
                continue;
            }

            // In save mode a file only needs to be writable, not readable.
            if (file.isDirectory() || !config.saveMode) {
                if (!file.canRead()) {
                    continue;
                }
            }

            switch (pathMode) {
                case ABSOLUTE:
                    items.add(new FileEntry(file.getPath(), currentIcon));
                    break;
                case RELATIVE:
                    // Drops the directory prefix and its separator: "/sdcard" has length 7, so idx
                    // is 8 and "/sdcard/a.txt" becomes "a.txt"; at root "/" idx stays 1 and "/etc"
                    // becomes "etc".
                    int idx = currentDir.getAbsolutePath().length(); 
                    if (currentDir.getParent() != null) {
                        idx++;
                    }
                    items.add(new FileEntry(file.getAbsolutePath().substring(idx),currentIcon));
                    break;
            }
        }


        // Sort list of files and directories
        Collections.sort(items);

        // A new adapter is built on every refill, with the text color reset and labels limited to
        // one line.
        FileEntryAdapter adapter = new FileEntryAdapter(this.context);
        adapter.resetTextColor();
        adapter.setItems(items);
        adapter.setSingleLineMode();

        setOnItemClickListener(itemClickListener);
        setAdapter(adapter);
    }

}
