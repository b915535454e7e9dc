// Stand-in for Glide (decode formats), written for this project.
package com.bumptech.glide.load;

public enum a_2 {
    PREFER_ARGB_8888,
    PREFER_RGB_565;

    public static final a_2 DEFAULT = PREFER_RGB_565;
}
