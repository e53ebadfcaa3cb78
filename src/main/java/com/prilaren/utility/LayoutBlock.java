/*
 * A LinearLayout that reports its laid-out height to a Handler on each layout pass once setHandler
 * has been called.
 */
package com.prilaren.utility;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LayoutBlock extends LinearLayout
{

	private Handler handler = null;
	
	private int messageWhat;
	
	public LayoutBlock(Context context) {
		super(context);
	}

	
	public LayoutBlock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public final void setHandler(Handler h){
		handler = h;
		messageWhat = 125;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){
		if(handler != null){
			// arg1 carries the height, so t of 100 and b of 400 give 300, and the message is sent
			// before the children are laid out.
			handler.sendMessage(handler.obtainMessage(messageWhat, b - t, 0));
		}
		super.onLayout(changed, l, t, r, b);
	}
}
