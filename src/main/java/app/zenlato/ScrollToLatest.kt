/*
 * Animates a lazy list to its last item, doing nothing when empty.
 */
package app.zenlato

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToLatest(listState: LazyListState) {
    val last = listState.layoutInfo.totalItemsCount - 1
    if (last >= 0) listState.animateScrollToItem(last)
}
