/*
 * Stand-in for org.videolan.libvlc.IVideoPlayer of libVLC's Java binding, which no registry
 * serves. Written from its callers: the player screen implements it to hear the video size.
 */
package org.videolan.libvlc;

public interface IVideoPlayer {
    /**
     * Reports the size of the video, the visible part of it and its sample aspect ratio.
     */
    void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den);
}
