package com.ixrotor.android.mln.streams.adapter;

/**
 * An item of a stream: an article, an ad, a button, ... Items are told apart by their id.
 */
public interface StreamData {

    /**
     * StreamAdapter.Mutable hashes this into the RecyclerView item id.
     */
    String getId();

    /** An item that keeps stream ads from being placed next to it, on the side it names. */
    interface Guardable {

        Direction getGuardingDirection();

        enum Direction {
            PREVIOUS,
            NEXT
        }
    }
}
