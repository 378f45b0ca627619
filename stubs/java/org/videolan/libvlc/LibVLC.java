/*
 * Stand-in for libVLC's engine object (org.videolan.libvlc), for running Reel on a JVM.
 * The real engine ships only Android native libraries; this one decodes nothing. It keeps the
 * Context that its media and players open their sources through.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {

    final Context context;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
    }

    public void release() {
    }
}
