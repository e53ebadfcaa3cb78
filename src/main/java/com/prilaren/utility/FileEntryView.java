package com.prilaren.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/*
 * FileEntryView
 */
public final class FileEntryView extends LinearLayout {

    private ImageView icon;
    private TextView label;

    /**
     * Constructor: contain icon and label
     */
    public FileEntryView(Context context, FileEntry entry) {

        super(context);

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // Placed the icon
        icon = new ImageView(context);
        icon.setImageDrawable(entry.getIcon());

        // Gap between the icon and the label
        icon.setPadding(0, 2, 5, 0);
        addView(icon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        label = new TextView(context);
        label.setText(entry.getName());

        // Large size font
        label.setTextAppearance(context, android.R.style.TextAppearance_Large);
        // Single line
        label.setEllipsize(TextUtils.TruncateAt.END);
        // One line, ellipsized at the end, so long file names are cut instead of wrapped.
        label.setSingleLine();
        label.setHorizontallyScrolling(true);
        addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));

    }

    /**
     * Used when a row view is recycled for a different entry.
     */
    public final void setLabelText(String txt) {
        label.setText(txt);
    }

    public final void setIcon(Drawable d) {
        icon.setImageDrawable(d);
    }
    
    public final void setLabelColor(int color) {
        label.setTextColor(color);
    }
    
    /**
     * Limits the label to the given number of lines
     * @param maxLines maximum number of lines
     */
    public final void setLabelMaxLines(int maxLines) {
        label.setMaxLines(maxLines);
    }
    
}
