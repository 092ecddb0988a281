/*
 * Builds storage keys that nest conversation keys under "server:<id>", so prefix matching catches
 * both kinds.
 */
package app.zenlato

internal sealed class DraftKey(val storageKey: String) {
    class NewTask(serverId: String) : DraftKey("server:$serverId")

    class Conversation(
        serverId: String,
        conversationId: String,
    ) : DraftKey("server:$serverId:conversation:$conversationId")
}
