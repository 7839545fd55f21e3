/*
 * Combines two LiveData sources: whenever either emits, its value is cached and merge receives
 * both latest values (null for a source that has not emitted yet); a null result leaves the
 * current value untouched.
 */
package com.ixrotor.android.mln.kotlin.extensions.lifecycle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

class CombineMediator<T, V, R>(first: LiveData<T>, second: LiveData<V>,
                               merge: (left: T?, rigth: V?) -> R?
): MediatorLiveData<R>() {

    private var firstValue: T? = null
    private var secondValue: V? = null

    init {
        addSource(first) {
            firstValue = it
            merge.invoke(firstValue, secondValue)?.let(this::setValue)
        }
        addSource(second) {
            secondValue = it
            merge.invoke(firstValue, secondValue)?.let(this::setValue)
        }
    }
}
