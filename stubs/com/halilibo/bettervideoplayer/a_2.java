// Stand-in for the video player library's event callback (obfuscated name a_2), with the events
// the app listens to.
package com.halilibo.bettervideoplayer;

public interface a_2 {

    /** Play state changed: true when playing starts, false when it pauses or ends. */
    void a(boolean playing);

    /** Prepared. */
    void b(BetterVideoPlayer player);

    /** Preparing. */
    void c(BetterVideoPlayer player);

    /** Stopped. */
    void d(BetterVideoPlayer player);

    /** Playback completed. */
    void e(BetterVideoPlayer player);

    /** Started. */
    void f(BetterVideoPlayer player);

    /** Paused. */
    void a(BetterVideoPlayer player);

    /** Buffering percent. */
    void a(int percent);

    /** The source could not be played. */
    void a(BetterVideoPlayer player, Exception e);

    /** Position in ms, about every 100 ms while playing. */
    void a(int position, BetterVideoPlayer player);

    /** Controls shown or hidden; this stand-in has no controls and never calls it. */
    void a(BetterVideoPlayer player, boolean value);
}
