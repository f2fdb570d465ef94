package app.network

import android.content.Context

/**
 * Keeps the given Context for as long as this holder lives.
 */
class AppContextHolder(private val context: Context)
