package com.prilaren.utility;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/*
 * FileEntryAdapter
 *  Adapter fill up the ListView
 */
public final class FileEntryAdapter extends BaseAdapter {

    private Context context;

    // Store file entries
    private List items = new ArrayList();    // Customized entries(FileEntry)
    /**
     * -1 means unset; only values of zero or more are applied to labels.
     */
    private int textColor = -1;
    private int maxLines = -1;
    
    /**
     * Constructor that use context
     */
    public FileEntryAdapter(Context context) {
        this.context = context;
    }

    /**
     * Sets entries
     */
    public final void setItems(List items) {
        // The caller's list is kept itself, not copied.
        this.items = items;
    }

    //@override
    public final int getCount() {
        return items.size();
    }

    //@override
    public final Object getItem(int index) {
        return items.get(index);
    }

    //@override
    public final long getItemId(int index) {
        // The ID is simply the position.
        return index;
    }

    /**
     * Restore the default color
     */
    public final void resetTextColor() {
        textColor = -1;
    }

    /**
     * The label will be display in one line
     */
    public final void setSingleLineMode() {
        maxLines = 1;
    }

    /**
     * Fill the view
     * @param convertView a previously created view to reuse, or null
     */
    public final View getView(int index, View convertView,
                                ViewGroup parent) {
        FileEntryView entryView;

        // A new view takes its text and icon from its constructor. A reused view is updated
        // through setters, and color and line limit are applied again because the recycled view
        // may carry another row's settings.
        if (convertView == null) {
            // no view to reuse, created New ones
            entryView = new FileEntryView(context, (FileEntry)items.get(index));

            if (textColor >= 0) {
                entryView.setLabelColor(textColor);
            }
            if (maxLines > 0) {
                entryView.setLabelMaxLines(maxLines);
            }

        } else {
            // Otherwise re-use
            entryView = (FileEntryView) convertView;
            entryView.setLabelText(((FileEntry)items.get(index)).getName());
            entryView.setIcon(((FileEntry)items.get(index)).getIcon());
            if (textColor >= 0) {
                entryView.setLabelColor(textColor);
            }
            if (maxLines > 0) {
                entryView.setLabelMaxLines(maxLines);
            }
        }

        // Applied on every call, so new and reused rows get the same vertical spacing.
        entryView.setPadding(0, 12, 0, 13);
        return entryView;
    }
}
