/*
 * Consumers get every tracked event by name, with optional properties, and every error as text.
 */
package analytics

/**
 * A receiver of the analytics events that AnalysisHub tracks.
 */
abstract class EventConsumer {
    abstract fun onEvent(name: String, properties: Map<String, String>?)

    abstract fun onError(exception: String)
}
