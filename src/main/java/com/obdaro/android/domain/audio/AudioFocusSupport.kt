package com.obdaro.android.domain.audio

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** The volume that a player keeps while another app may duck it (a transient focus loss). */
const val DUCK_VOLUME = 0.2f

/**
 * A property that runs onChange each time it is set to a different value (not on the initial
 * value). The owner is only named in the log-free identity of the delegate.
 */
fun <T> changeWatcher(initial: T, owner: Any, onChange: (T) -> Unit): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        private var value = initial

        override fun getValue(thisRef: Any?, property: KProperty<*>): T = value

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            // Values are compared with equals, so setting the same value again does not run
            // onChange.
            if (this.value == value) return
            this.value = value
            // The new value is stored before onChange runs, so onChange reads the new value
            // through the property.
            onChange(value)
        }

        // The owner is used only here.
        override fun toString(): String = "changeWatcher(${owner.javaClass.simpleName})"
    }
