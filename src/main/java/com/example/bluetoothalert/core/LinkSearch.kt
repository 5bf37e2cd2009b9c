package com.example.bluetoothalert.core

/** The window after a link dropped during which the device is looked for more often. */
object LinkSearch {

    private const val SEARCH_WINDOW_MS = 2 * 60 * 1000L

    fun isActive(startedAt: Long, now: Long): Boolean = now - startedAt < SEARCH_WINDOW_MS
}
