package com.obdaro.mlndata.channels.repos;

import org.jetbrains.annotations.Nullable;

/** Device storage for one piece of push state, kept as JSON text. */
public interface ChannelRepo {
    /** The stored text, or null when nothing was stored yet. */
    @Nullable
    String read();

    /**
     * Replaces the whole stored text, so callers always write complete JSON.
     */
    void write(String json);
}
