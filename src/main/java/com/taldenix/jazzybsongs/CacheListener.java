package com.taldenix.jazzybsongs;

/** SKELETON */
interface CacheListener extends AudioCache.StatusListener {
}
