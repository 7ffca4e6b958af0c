/*
 * A LinearLayout that calls back a listener every time the framework reports a size change. This
 * lets other code react, for example, to the layout shrinking or growing, without subclassing the
 * layout.
 */
package coin.crypto.eon.chatClient.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearLayoutWithOnSizeChangedListener extends LinearLayout {
	
	/**
	 * A plain class rather than an interface, with an empty default, so callers override only
	 * onSizeChanged.
	 */
	public static class OnSizeChangedListener{public void onSizeChanged(){};}
	
	private OnSizeChangedListener _onSizeChangedListener;
	
	public void setOnSizeChangedListener(OnSizeChangedListener onSizeChangedListener){
		_onSizeChangedListener = onSizeChangedListener;
	};
	
	public LinearLayoutWithOnSizeChangedListener(Context context) {
		super(context);
	};
	
	public LinearLayoutWithOnSizeChangedListener(Context context, AttributeSet attrs) {
		super(context, attrs);
	};
	
	public LinearLayoutWithOnSizeChangedListener(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	};
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The base handling runs first. Without a listener the event is silently ignored.
		if (_onSizeChangedListener != null){
			_onSizeChangedListener.onSizeChanged();
		}
	}
}
