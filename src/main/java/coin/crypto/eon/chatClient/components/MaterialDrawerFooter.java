/*
 * A footer view for the navigation drawer that shows a peer name and a cloud icon for the current
 * sync state. Its child views are looked up once inflation finishes. The syncing state switches
 * the icon to a frame animation and starts it.
 */
package coin.crypto.eon.chatClient.components;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import coin.crypto.eon.chatClient.R;

public class MaterialDrawerFooter extends LinearLayout {
    
    public enum State{
        syncOk, syncFailed, syncing 
    }
    
    public MaterialDrawerFooter(Context context) {
        super(context);
    }
    
    public MaterialDrawerFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public MaterialDrawerFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    private TextView _tvText;
    private ImageView _ivIcon;
    
    /**
     * Child views exist only after the XML is inflated, so they are looked up here. setConnected
     * must not run before this, or the fields are still null.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _tvText = findViewById(R.id.tvText);
        _ivIcon = findViewById(R.id.ivIcon);
    }
    
    /**
     * The peer text is set for every state. The icon is set as the background, not the image, so
     * the animated drawable can be fetched back through getBackground.
     */
    public void setConnected(State state, String peer) {
        _tvText.setText(peer);
        switch (state){
            case syncOk:
                _ivIcon.setBackgroundResource(R.drawable.ic_cloud_checked_24dp);
                break;
            case syncFailed:
                _ivIcon.setBackgroundResource(R.drawable.ic_cloud_off_24dp);
                break;
            case syncing:
                // The cast relies on this resource being an AnimationDrawable. The animation has
                // to be started explicitly, or only its first frame is shown.
                _ivIcon.setBackgroundResource(R.drawable.ic_cloud_download_anim);
                AnimationDrawable anim = (AnimationDrawable)_ivIcon.getBackground();
                anim.start();
                break;
        }
    }
}
