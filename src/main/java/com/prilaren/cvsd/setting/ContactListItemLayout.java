/*
 * Subclass of ListItemLayout that adds nothing and passes both constructors' arguments straight
 * through.
 */
package com.prilaren.cvsd.setting;

import android.content.Context;
import android.util.AttributeSet;

/** Contact list item layout */
public class ContactListItemLayout extends ListItemLayout {
    public ContactListItemLayout(Context context) {
        super(context);
    }
    
    public ContactListItemLayout(Context context,AttributeSet attrs) {
    	super(context,attrs);
    }
}
