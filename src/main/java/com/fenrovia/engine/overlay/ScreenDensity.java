package com.fenrovia.engine.overlay;

/**
 * One global value rather than one per display; it serves every overlay.
 */
public class ScreenDensity
{
    /**
     * The display's density, set by the map view; stroke widths are multiplied by it.
     */
    public static float density = 1;
}
