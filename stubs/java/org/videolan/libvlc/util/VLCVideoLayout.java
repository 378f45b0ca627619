/* Stand-in for libVLC's video surface: a plain frame that a player attaches to. Nothing is drawn. */
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {

    public VLCVideoLayout(Context context) {
        super(context);
    }
}
