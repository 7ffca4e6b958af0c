/*
 * A RelativeLayout that notifies a listener whenever its size changes, so outside code can react
 * to being resized without its own subclass.
 */
package coin.crypto.eon.chatClient.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RelativeLayoutWithOnSizeChangedListener extends RelativeLayout {

    /**
     * A concrete class with a no-op default rather than an interface, so a caller can subclass it
     * and override only onSizeChanged.
     */
    public static class OnSizeChangedListener{public void onSizeChanged(){};}

    private OnSizeChangedListener _onSizeChangedListener;

    public void setOnSizeChangedListener(OnSizeChangedListener onSizeChangedListener){
        _onSizeChangedListener = onSizeChangedListener;
    };

    public RelativeLayoutWithOnSizeChangedListener(Context context) {
        super(context);
    };

    public RelativeLayoutWithOnSizeChangedListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    };

    public RelativeLayoutWithOnSizeChangedListener(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    };

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The base class is updated first, and the callback runs only when a listener has been
        // set.
        if (_onSizeChangedListener != null){
            _onSizeChangedListener.onSizeChanged();
        }
    }
}
