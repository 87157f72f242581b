/*
 * Event value holding one read-only flag, isCancelled, which defaults to false.
 */
package li.yapp.sdk.event

class YLCloseFreeLayoutDialogEvent(
    val isCancelled: Boolean = false
)
