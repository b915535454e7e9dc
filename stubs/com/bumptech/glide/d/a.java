// Stand-in for Glide (module that configures the builder), written for this project.
package com.bumptech.glide.d;

public interface a {
    void a(com.bumptech.glide.f_2 builder);
}
