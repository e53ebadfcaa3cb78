package com.prilaren.utility;

import android.graphics.drawable.Drawable;

/*
 * FileEntry
 *  Entry of file
 */
public final class FileEntry implements Comparable { // The abstract representation of a list item

    private String name = "";
    // Whether the file is disable to access or not.
    private boolean enabled = true;

    private Drawable icon;

    // Sorts by name; any entry sorts after ".."
    public final int compareTo(Object another) {
        int result = 0;
        String entry = ((FileEntry) another).name;
        if (entry.compareTo("..") == 0) {
            result = 1;
        } else if (name == null) {
            throw new IllegalArgumentException();
        } else if (name.equals("..")) {
            result = -1;
        } else {
            result = name.compareTo(entry);
        }
        return result;
    }

    public FileEntry(String name, Drawable icon) {
        this.icon = icon;
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final Drawable getIcon() {
        return icon;
    }
}
