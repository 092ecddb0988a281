/*
 * Property reference to Conversation.id; get casts its receiver, so any receiver that isn't a
 * Conversation throws ClassCastException.
 */
package app.zenlato

import app.zenlato.core.model.Conversation
import kotlin.jvm.internal.PropertyReference1Impl

internal object ConversationIdGetter : PropertyReference1Impl(
    Conversation::class.java,
    "id",
    "getId()Ljava/lang/String;",
    0,
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as Conversation).id
    }
}
