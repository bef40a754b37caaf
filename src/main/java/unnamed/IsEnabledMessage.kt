/*
 * Carries one nullable flag, turned into and out of a one-element list for the channel codec.
 */
package unnamed

data class IsEnabledMessage (
  val enabled: Boolean? = null
)
{
  companion object {
    fun fromList(list: List<Any?>): IsEnabledMessage {
      val enabled = list[0] as Boolean?
      return IsEnabledMessage(enabled)
    }
  }
  fun toList(): List<Any?> {
    return listOf<Any?>(
      enabled,
    )
  }
}
