package com.ixrotor.android.mln.kotlin.extensions.lifecycle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.distinctUntilChanged

/**
 * Performs logical AND operation on this condition.
 * The [data] will be propagated when the condition is satisfied, and will be discarded otherwise.
 * Basically the gate allows or disallows the [data] to propagate downstream.
 */
fun <T> LiveData<Boolean>.gate(data: LiveData<T>): LiveData<T> {
    val result = MediatorLiveData<T>()
    // Without distinctUntilChanged, a repeated true would call addSource again on a source that is
    // already added.
    val uniqueCondition = this.distinctUntilChanged()
    result.addSource(uniqueCondition, {
        if (it) {
            result.addSource(data, result::setValue)
        } else {
            // Values emitted while the gate is closed are dropped; the last value passed through
            // is still held by the result.
            result.removeSource(data)
        }
    })
    return result
}
