/*
 * Sends RPC requests to a remote runner over SSH and decodes its replies. A unary call encodes its
 * params as a JSON object and wraps them in an RpcRequest with a request id. It writes one
 * newline-terminated frame to the RunnerRpc command's stdin, then strictly decodes stdout as a
 * single RpcResponse. After checking the envelope, it returns the result or throws the runner's
 * error. The typed helpers map method names to param and result classes through the reified call,
 * while followEvents opens a line stream and returns a flow that validates each line as it is
 * collected.
 */
package app.zenlato.core.runner

import app.zenlato.core.protocol.MAX_REQUEST_BYTES
import app.zenlato.core.protocol.MAX_RESPONSE_BYTES
import app.zenlato.core.protocol.MAX_STREAM_LINE_BYTES
import app.zenlato.core.protocol.ProtocolException
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.zenlato.core.model.Asset
import app.zenlato.core.protocol.RpcRequest
import app.zenlato.core.protocol.RpcResponse
import app.zenlato.core.protocol.RpcStreamItem
import app.zenlato.core.protocol.UuidV7Generator
import app.zenlato.core.protocol.ZenlatoJson
import app.zenlato.core.protocol.validateEnvelope
import app.zenlato.core.ssh.RemoteCommand
import app.zenlato.core.ssh.SshCommandException
import app.zenlato.core.ssh.SshSession
import java.security.MessageDigest
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

/**
 * Returns the element cast to JsonObject; arrays, primitives and JSON null are rejected with
 * IllegalArgumentException.
 */
internal fun requireObject(element: JsonElement) =
    element as? JsonObject ?: throw IllegalArgumentException("Runner params must be a JSON object")

// Decodes as UTF-8, failing on malformed or unmappable input instead of substituting characters.
internal fun ByteArray.decodeUtf8Strict(): String =
    Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(this))
        .toString()

/**
 * The Nothing return type lets callers use it as an always-throwing expression in elvis and when
 * branches.
 */
internal fun invalidStreamItem(): Nothing =
    throw ProtocolException("STREAM_ITEM_INVALID", "Runner stream item is incomplete")

/**
 * When a caller passes no requestId, one is drawn from requestIds.
 */
class RunnerClient(
    private val ssh: SshSession,
    private val requestIds: UuidV7Generator = UuidV7Generator(),
) {
    // Inline and reified so the Params and Result serializers are resolved at each call site;
    // callRaw handles transport and envelope checks, and this layer only maps the result JSON to
    // Result.
    suspend inline fun <reified Params : Any, reified Result : Any> call(
        method: String,
        params: Params,
        requestId: String? = null,
    ): Result {
        val raw = callRaw(method, ZenlatoJson.encodeToJsonElement(params), requestId)
        return try {
            // A result that does not fit Result becomes RESPONSE_INVALID naming the method, with
            // the decoding error kept as cause.
            ZenlatoJson.decodeFromJsonElement<Result>(raw)
        } catch (cause: Exception) {
            throw ProtocolException("RESPONSE_INVALID", "Runner result for $method is invalid").apply {
                initCause(cause)
            }
        }
    }

    suspend fun callRaw(
        method: String,
        params: JsonElement,
        requestId: String? = null,
    ): JsonElement {
        val effectiveRequestId = requestId ?: requestIds.next()
        val request = RpcRequest(
            requestId = effectiveRequestId,
            method = method,
            params = requireObject(params),
        )
        val encoded = ZenlatoJson.encodeToString(request).toByteArray(Charsets.UTF_8)
        // The size is checked on the encoded UTF-8 bytes before the newline is added, so a request
        // of exactly MAX_REQUEST_BYTES is still sent.
        require(encoded.size <= MAX_REQUEST_BYTES) {
            "Runner request exceeds 1 MiB"
        }
        // Requests are sent as a single newline-terminated JSON frame.
        val framed = encoded + '\n'.code.toByte()
        val result = ssh.execute(
            command = RemoteCommand.RunnerRpc,
            stdin = framed,
            maxStdoutBytes = MAX_RESPONSE_BYTES,
        )
        // A nonzero exit is reported as an SSH failure carrying stderr, before stdout is parsed at
        // all.
        if (result.exitCode != 0) throw SshCommandException(result.exitCode, result.stderr)
        val response = try {
            // Strict decoding turns invalid UTF-8 in stdout into RESPONSE_INVALID as well.
            ZenlatoJson.decodeFromString<RpcResponse>(result.stdout.decodeUtf8Strict())
        } catch (cause: Exception) {
            throw ProtocolException("RESPONSE_INVALID", "Runner returned an invalid response").apply {
                initCause(cause)
            }
        }
        // The reply is checked against the id actually sent, including one generated above.
        validateEnvelope(effectiveRequestId, response.protocolVersion, response.requestId)
        // A failed response must carry an error; its code, message, retryable flag and details are
        // rethrown unchanged as a ProtocolException.
        if (!response.ok) {
            val error = response.error ?: throw ProtocolException("RESPONSE_INVALID", "Runner failure omitted its error")
            throw ProtocolException(
                code = error.code,
                message = error.message,
                retryable = error.retryable,
                details = error.details,
            )
        }
        // A success with a null result is a protocol error, so callers never receive null.
        return response.result ?: throw ProtocolException("RESPONSE_INVALID", "Runner success omitted its result")
    }

    suspend fun handshake(client: ClientInfo): HandshakeResult =
        call("runner.handshake", HandshakeParams(client))

    suspend fun inspectSystem(): SystemInspectResult =
        call("system.inspect", EmptyParams())

    suspend fun engines(refresh: Boolean = false): EngineListResult =
        call("engine.list", EngineListParams(refresh))

    suspend fun workspaces(path: String?): WorkspaceListResult =
        call("workspace.list", WorkspacePathParams(path))

    suspend fun createWorkspace(path: String): WorkspaceCreateResult =
        call("workspace.create", WorkspacePathParams(path))

    suspend fun createConversation(
        params: ConversationCreateParams,
        requestId: String? = null,
    ): ConversationResult = call("conversation.create", params, requestId)

    suspend fun conversations(cursor: String? = null, limit: Int = 100): ConversationListResult {
        // The limit must be 1 to 100 inclusive; 0 or 101 throws IllegalArgumentException before
        // any request is sent.
        require(limit in 1..100)
        return call("conversation.list", ConversationListParams(cursor, limit))
    }

    suspend fun conversation(
        conversationId: String,
        messageCursor: String? = null,
        messageLimit: Int = 500,
    ): ConversationDetailResult {
        // The same rule applies here with an upper bound of 500 messages.
        require(messageLimit in 1..500)
        return call(
            "conversation.get",
            ConversationGetParams(
                conversationId = conversationId,
                messageCursor = messageCursor,
                messageLimit = messageLimit,
            ),
        )
    }

    suspend fun renameConversation(conversationId: String, title: String): ConversationResult =
        call("conversation.rename", ConversationRenameParams(conversationId, title))

    suspend fun deleteConversation(conversationId: String): ConversationDeleteResult =
        call("conversation.delete", ConversationDeleteParams(conversationId))

    suspend fun startTurn(params: TurnStartParams, requestId: String? = null): TurnStartResult =
        call("turn.start", params, requestId = requestId)

    suspend fun uploadAsset(
        fileName: String,
        mediaType: String,
        bytes: ByteArray,
        requestId: String? = null,
    ): Asset {
        // Lowercase hex, two characters per byte, so a SHA-256 digest gives 64 characters; masking
        // with 0xff turns a byte of -1 into "ff" rather than a sign-extended value.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
            "%02x".format(it.toInt() and 0xff)
        }
        // Prepare declares the name, type, size and hash and returns the upload path and token;
        // only this call uses the caller's requestId, and the commit gets a fresh one.
        val prepared = call<AssetPrepareParams, AssetPrepareResult>(
            method = "asset.prepare",
            params = AssetPrepareParams(
                fileName = fileName,
                mediaType = mediaType,
                size = bytes.size.toLong(),
                sha256 = sha256,
            ),
            requestId = requestId,
        )
        // Upload the bytes with owner-only permissions before committing.
        ssh.upload(
            bytes = bytes,
            remotePath = prepared.uploadPath,
            permissions = "600".toInt(8),
        )
        // The commit must come after the upload, because the token it sends and the path just
        // written both come from the prepare reply.
        return call<AssetCommitParams, AssetCommitResult>(
            method = "asset.commit",
            params = AssetCommitParams(uploadToken = prepared.uploadToken),
        ).asset
    }

    suspend fun deleteAsset(assetId: String): AssetDeleteResult =
        call("asset.delete", AssetDeleteParams(assetId))

    suspend fun turn(turnId: String): TurnResult =
        call("turn.get", TurnIdParams(turnId))

    suspend fun cancelTurn(turnId: String): TurnResult =
        call("turn.cancel", TurnIdParams(turnId))

    suspend fun events(
        conversationId: String,
        afterSequence: Long,
        limit: Int = 500,
    ): EventListResult = call(
        "event.list",
        EventListParams(
            conversationId = conversationId,
            afterSequence = afterSequence,
            limit = limit,
        ),
    )

    // Validation, encoding and the size check happen when this is called and throw immediately;
    // lines are decoded only as the returned flow is collected.
    fun followEvents(params: EventFollowParams): Flow<RpcStreamItem> {
        // An afterSequence of 0 is allowed; negative values throw.
        require(params.afterSequence >= 0L)
        // timeoutMs must be between 1,000 and 25,000 ms inclusive.
        require(params.timeoutMs in 1_000..25_000)
        // Always a fresh id, because followEvents takes no caller-supplied one.
        val requestId = requestIds.next()
        val request = RpcRequest(
            requestId = requestId,
            method = "event.follow",
            params = requireObject(ZenlatoJson.encodeToJsonElement(params)),
        )
        val encoded = ZenlatoJson.encodeToString(request).toByteArray(Charsets.UTF_8)
        require(encoded.size <= MAX_REQUEST_BYTES) {
            "Runner request exceeds 1 MiB"
        }
        // The SSH timeout is the follow timeout plus 5 seconds; for example, a timeoutMs of 25,000
        // gives 30,000 ms.
        val lines = ssh.executeLines(
            command = RemoteCommand.RunnerRpc,
            stdin = encoded + '\n'.code.toByte(),
            timeoutMillis = 5_000L + params.timeoutMs,
            maxLineBytes = MAX_STREAM_LINE_BYTES,
        )
        // Each output line is one stream item belonging to this request; FollowEventsFlow checks
        // its envelope and item type.
        return FollowEventsFlow(lines, requestId)
    }

    // Returns a testId that is later passed to verifyBackgroundTest; RunnerInstaller polls this
    // pair during setup.
    suspend fun startBackgroundTest(): BackgroundTestStartResult =
        call("runner.backgroundTest.start", EmptyParams())

    suspend fun verifyBackgroundTest(testId: String): BackgroundTestVerifyResult =
        call("runner.backgroundTest.verify", BackgroundTestVerifyParams(testId))
}
