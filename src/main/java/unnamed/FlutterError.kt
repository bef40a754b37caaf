package unnamed

/**
 * An error with its own code, message and details, which [ThrowableDetails] reports as they are.
 */
class FlutterError(
  val code: String,
  override val message: String? = null,
  val details: Any? = null
) : Throwable()
