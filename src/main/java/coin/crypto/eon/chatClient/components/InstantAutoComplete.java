/*
 * Shows suggestions even when the text is empty, because it always reports enough input to filter
 * and it filters on the current text each time the view gains focus.
 */
package coin.crypto.eon.chatClient.components;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

/**
 * AutoCompleteTextView that filters from the first character, so its suggestions drop down as
 * soon as it gets focus.
 */
public class InstantAutoComplete extends AppCompatAutoCompleteTextView {

    public InstantAutoComplete(Context context) {
        super(context);
    }

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InstantAutoComplete(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean enoughToFilter() {
        // Always true, so empty text passes the threshold check and the adapter can offer every
        // item.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Without an adapter there is nothing to filter.
        if (focused && getAdapter() != null) {
            performFiltering(getText(), 0);
        }
    }
}
