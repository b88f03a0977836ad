/*
 * A layout for a call on hold that shows a long toast from a string resource and sets the duration
 * timer's text.
 */
package cc.alnerex.ui.cc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.alnerex.R;

public class CallOnHoldPanel extends RelativeLayout {
	
	
	private TextView durationText;
	
	public CallOnHoldPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	

	public void showMessage(int resId) {
		Toast.makeText(getContext(), getContext().getString(resId),
				Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * The timer TextView is looked up by id on the first call and cached, so it must exist among
	 * this panel's children by then.
	 */
	public void setDurationText (String s) {
		if (durationText == null) {
			durationText = (TextView) findViewById(R.id.call_hold_duration_timer);
		}
		durationText.setText(s);
	}
}
