package com.ixrotor.android.mln.streams.adapter

/** Routes the user's answer to a stream item (such as a tutorial card) back to the stream's owner. */
interface StreamRouter {

    interface Acceptor {
        /**
         * acceptData is called when the user accepts the item, dismissData when the user dismisses
         * it.
         */
        fun acceptData(data: StreamData)

        fun dismissData(data: StreamData)
    }
}
