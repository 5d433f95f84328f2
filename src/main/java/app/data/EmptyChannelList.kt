/*
 * Supplies an empty channel-id list as a no-argument function.
 */
package app.data

object EmptyChannelList : () -> List<Long> {
    override fun invoke(): List<Long> = emptyList()
}
