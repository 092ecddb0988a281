@file:JvmName("DraftStoreKt")

package app.zenlato

internal const val MAX_DRAFT_LENGTH = 20_000

/**
 * While a send is pending, Keep leaves the stored draft alone instead of writing input.
 */
internal fun draftAction(input: String, sendPending: Boolean): DraftAction =
    if (sendPending) DraftAction.Keep else DraftAction.Write(input)
