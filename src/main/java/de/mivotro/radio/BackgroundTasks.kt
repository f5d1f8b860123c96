/*
 * Launches suspend blocks on one shared IO-dispatcher scope, where the SupervisorJob keeps one
 * failing block from cancelling the others.
 */
package de.mivotro.radio

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object BackgroundTasks {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun run(block: suspend () -> Unit) {
        scope.launch { block() }
    }
}
