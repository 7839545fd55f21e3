package com.obdaro.android.tools.rx

import rx.Observable
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject
import rx.subjects.Subject

/**
 * An event bus with a name: every [publishBus] call with the same name gives the same bus, so a
 * sender and its listeners meet without holding each other. Listeners get only the events sent
 * after they subscribe.
 */
class RxBus<T> private constructor(private val subject: Subject<T, T>) {

    fun asObservable(): Observable<T> = subject.asObservable()

    fun send(event: T) {
        subject.onNext(event)
    }

    companion object {
        /**
         * Buses are never removed, so each name's bus lasts for the life of the process.
         */
        private val buses = mutableMapOf<String, RxBus<*>>()

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T> publishBus(name: String): RxBus<T> = synchronized(buses) {
            // The cast is unchecked, so every user of one name must use the same T or a listener
            // gets a ClassCastException. SerializedSubject lets send be called from several
            // threads.
            buses.getOrPut(name) { RxBus<T>(SerializedSubject(PublishSubject.create<T>())) } as RxBus<T>
        }
    }
}
