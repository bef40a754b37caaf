/*
 * A mutable global that ServiceFactory.create reads before it falls back to config.
 */
package app.push

/**
 * The services' base URL that Dart sets ("push:base_url"); null until set.
 */
object BaseUrlHolder {
    var url: String? = null
}
