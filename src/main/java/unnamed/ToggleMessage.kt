/*
 * Wraps one nullable enable flag as a one-element list for the channel codec.
 */
package unnamed

data class ToggleMessage (
  val enable: Boolean? = null
)
{
  companion object {
    fun fromList(list: List<Any?>): ToggleMessage {
      val enable = list[0] as Boolean?
      return ToggleMessage(enable)
    }
  }
  fun toList(): List<Any?> {
    return listOf<Any?>(
      enable,
    )
  }
}
