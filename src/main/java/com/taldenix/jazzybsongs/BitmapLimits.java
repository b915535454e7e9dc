package com.taldenix.jazzybsongs;

/** The largest bitmap the GPU takes, read off the first hardware-accelerated canvas; 0 until then. */
final class BitmapLimits {
    /**
     * Static and unsynchronized; both stay 0 until set.
     */
    static int maxHardwareTextureWidth;
    static int maxHardwareTextureHeight;

    private BitmapLimits() {
    }
}
