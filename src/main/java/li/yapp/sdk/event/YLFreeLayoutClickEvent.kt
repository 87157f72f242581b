/*
 * Event value with a single immutable isCancelled flag, false unless passed in.
 */
package li.yapp.sdk.event

class YLFreeLayoutClickEvent(
    val isCancelled: Boolean = false
)
