/* Stand-in for libVLC's media interface: what Reel reads of a playing source. */
package org.videolan.libvlc.interfaces;

public interface IMedia {

    /** Counters of a playing source. */
    class Stats {
        /** Bytes read from the source; a 32-bit counter, as Reel expects. */
        public int readBytes;
    }

    Stats getStats();

    void release();
}
