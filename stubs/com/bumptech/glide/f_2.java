// Stand-in for Glide (the builder), written for this project.
package com.bumptech.glide;

import com.bumptech.glide.load.a_2;

public class f_2 {
    public a_2 g = a_2.DEFAULT;
}
