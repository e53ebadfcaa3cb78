/*
 * A list row view that shows a title, an optional description, a voice tag image and play and
 * record buttons, and forwards taps on them as Message objects to a Handler. onFinishInflate looks
 * up the child views, so setTexts, setRecordMode and the text getters work only after inflation.
 * bind stores the handler and the row's ids, and must be called before the row can be clicked,
 * because onClick and onLongClick send through that handler. setRecordMode switches between
 * showing play and showing record.
 */
package com.prilaren.cvsd.setting;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaren.cvsd.R;

public class ListItemLayout extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {
    
    public ListItemLayout(Context context) {
        super(context);
    }
    
    public ListItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleText = (TextView)findViewById(R.id.TitleText);
        descriptionText =(TextView)findViewById(R.id.DescriptionText);
        voiceTagImage = (ImageView)findViewById(R.id.VoiceTagImage);
        playButton = (ImageButton)findViewById(R.id.Play);
        recordButton = (ImageButton)findViewById(R.id.Record);
        
        // Unfocusable buttons leave focus and selection to the row itself when it sits in a list,
        // while the buttons still take taps through their click listeners.
        playButton.setFocusable(false);
        recordButton.setFocusable(false);
        playButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
    }

    /**
     * Only stores values and refreshes no views, so a recycled row keeps its old texts until
     * setTexts and setRecordMode are called again.
     */
    public final void bind(Handler handler, int itemType, int itemId, int contactId, int priority) {
        this.handler = handler;
        this.itemType = itemType;
        this.itemId = itemId;
        this.contactId = contactId;
        this.priority = priority;
    }
    
    public final int getItemType() {
        return itemType;
    }
    
    public final int getItemId() {
        return itemId;
    }
    
    public final int getContactId() {
        return contactId;
    }
    
    public final void setTexts(String title, String description) {
        // A null or empty title becomes "", so a recycled row never shows the previous item's
        // title.
        if (TextUtils.isEmpty(title)) {
            titleText.setText("");
        } else {
            titleText.setText(title);
        }
        // An empty description is hidden with GONE and its old text is left in place, so
        // getDescriptionText still returns that old text.
        if (TextUtils.isEmpty(description)) {
            descriptionText.setVisibility(View.GONE);
        } else {
            descriptionText.setVisibility(View.VISIBLE);
            descriptionText.setText(description);
        }
    }
    
    public final String getTitleText() {
        return titleText.getText().toString();
    }

    public final String getDescriptionText() {
        return descriptionText.getText().toString();
    }
    
    public final void setRecordMode(boolean recordMode) {
        if (recordMode) {
            // With recordMode true the image and play button show and record is removed; with
            // false the image turns INVISIBLE, so it keeps its space and the texts do not shift,
            // while play is removed and record shows.
            voiceTagImage.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
            recordButton.setVisibility(View.GONE);
        } else {
            voiceTagImage.setVisibility(View.INVISIBLE);
            playButton.setVisibility(View.GONE);
            recordButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Message: what = 1610 for Play, 1611 for Record, 1500 for the row, 0 for any other view; arg1
     * = itemType, arg2 = itemId, obj = this. contactId and priority are not sent.
     */
    public void onClick(View view) {
        int msgId = 0;
        
        if (view == playButton) {
            msgId = 1610;
        } else if (view == recordButton) {
            msgId = 1611;
        } else if (view == this) {
            msgId = 1500;
        }
        
        // The row goes in obj, so the receiver can still read getContactId and the texts from it.
        handler.sendMessage(handler.obtainMessage(msgId, itemType, itemId, this));
    }

    /**
     * Sends the same 1500 message as a plain tap on the row, and returns true to consume the long
     * press.
     */
    public boolean onLongClick(View view) {
        handler.sendMessage(handler
                .obtainMessage(1500, itemType, itemId, this));
        return true;
    }

    protected TextView titleText = null;
    protected TextView descriptionText = null;
    protected ImageView voiceTagImage = null;
    protected ImageButton playButton = null;
    protected ImageButton recordButton = null;
    /**
     * itemType stays 0 until bind() is called.
     */
    protected int itemType = 0;
    /**
     * itemId, contactId and priority hold -1 until bind() is called.
     */
    protected int itemId = -1;
    protected int contactId = -1;
    protected int priority = -1;
    protected Handler handler;
    
}
