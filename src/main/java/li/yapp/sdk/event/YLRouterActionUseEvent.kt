/*
 * Event value carrying only an isCancelled flag, set at construction, default false.
 */
package li.yapp.sdk.event

class YLRouterActionUseEvent(
    val isCancelled: Boolean = false
)
