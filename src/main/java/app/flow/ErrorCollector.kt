/*
 * A collector whose every emit throws the stored error, which must be set first.
 */
package app.flow

import kotlinx.coroutines.flow.FlowCollector

class ErrorCollector : FlowCollector<Any?> {
    lateinit var error: Throwable
    override suspend fun emit(value: Any?) {
        throw error
    }
}
