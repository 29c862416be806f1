/*
 * Stand-in for org.videolan.libvlc.LibVlcException of libVLC's Java binding, which no registry
 * serves. Written from its callers: a checked exception that creating the engine may throw.
 */
package org.videolan.libvlc;

public class LibVlcException extends Exception {
    private static final long serialVersionUID = 1L;
}
