package com.ixrotor.android.mln.kotlin.extensions

import java.lang.ref.WeakReference
import kotlin.reflect.KProperty

/** A property that holds its value weakly: it reads null once the value is collected. */
class WeakRef<T>(value: T?) {
    /**
     * Each set makes a new WeakReference. The previous one is dropped, not cleared.
     */
    private var reference = WeakReference(value)

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? = reference.get()

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        reference = WeakReference(value)
    }
}

/** A property that holds its value weakly and fails when it is read after the value is collected. */
class CheckedWeakRef<T : Any>(value: T) {
    private val reference = WeakReference(value)

    /**
     * There is no setValue, so this delegate only serves read-only properties.
     */
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T =
        checkNotNull(reference.get()) { "${property.name} was collected" }
}
