package com.taldenix.jazzybsongs;

/** Listens to the audio cache's state changes. */
interface CacheListener extends AudioCache.StatusListener {
}
