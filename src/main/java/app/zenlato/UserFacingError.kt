/*
 * Turns any failure into one localized message by walking the error and its causes and running an
 * ordered series of checks, where the first match decides the text. Host-key changes and missing
 * credentials come first, then network errors, runner protocol codes, login and dropped-connection
 * text, runner install and remote command failures, and last the first non-blank cause message. A
 * chain can match several checks, so reordering them changes which message users see.
 */
package app.zenlato

import app.zenlato.core.model.ServerEndpoint
import app.zenlato.core.protocol.ProtocolException
import app.zenlato.core.runner.RunnerInstallException
import app.zenlato.core.ssh.HostKeyChanged
import app.zenlato.core.ssh.SshCommandException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * When endpoint is null, the target falls back to a generic word and the port prints as unknown.
 */
fun userFacingError(error: Throwable, endpoint: ServerEndpoint? = null): String {
    // The chain is held in a list because every check below scans it again.
    val causes = causeSequence(error).toList()
    val target = endpoint?.let { "${it.host}:${it.port}" } ?: "服务器"

    if (causes.any { it is HostKeyChanged }) {
        return "服务器主机密钥已变化。为保护 SSH 凭据，连接已停止，请重新添加并核对指纹。"
    }
    if (causes.any { it is CredentialLoadException }) {
        return "本机未找到这台服务器的 SSH 凭据，请删除后重新添加服务器。"
    }
    if (causes.any { it is UnknownHostException }) {
        return "无法解析服务器地址 ${endpoint?.host.orEmpty()}，请检查主机名和当前网络。"
    }
    if (causes.any { it is NoRouteToHostException }) {
        return "当前网络无法到达 $target，请检查服务器公网地址、防火墙和安全组。"
    }
    // A ConnectException counts as a timeout if its message contains "tim" (as in "timed out" or
    // "timeout") or names the 15000 ms limit that the 15-second text reports.
    val timedOut = causes.any { it is SocketTimeoutException } ||
        causes.filterIsInstance<ConnectException>().any { exception ->
            val message = exception.message.orEmpty()
            message.contains("tim", ignoreCase = true) ||
                message.contains("after 15000", ignoreCase = true)
        }
    if (timedOut) {
        return "连接 $target 超时（15 秒）。请确认 SSH 端口是否填写正确，并检查服务器防火墙和安全组；当前端口为 ${endpoint?.port ?: "未知"}。"
    }
    if (causes.filterIsInstance<ConnectException>().any {
            it.message.orEmpty().contains("refused", ignoreCase = true)
        }) {
        return "$target 拒绝了连接。请确认 SSH 服务已启动，并核对端口；当前端口为 ${endpoint?.port ?: "未知"}。"
    }
    // Only the first ProtocolException in the chain is used; an unknown code shows the code with
    // its message, or a retry prompt when the message is null.
    causes.filterIsInstance<ProtocolException>().firstOrNull()?.let { protocol ->
        return when (protocol.code) {
            "ENGINE_NOT_FOUND" -> "所选 CLI 已不在服务器上，请刷新服务器后重新选择。"
            "MODEL_NOT_AVAILABLE" -> "所选模型当前不可用，请刷新后选择其他模型。"
            "WORKING_DIRECTORY_INVALID" -> "工作目录不存在、不是文件夹，或当前 SSH 用户无法访问。请重新选择服务器目录。"
            "PERMISSION_DENIED" -> "当前 SSH 用户没有访问或创建该目录的权限，请选择其他位置。"
            else -> "Runner 返回错误（${protocol.code}）：${protocol.message ?: "请重试"}"
        }
    }

    // Every cause message is joined and lowercased so keywords match anywhere in the chain and in
    // any case; for example, "Auth fail" becomes "auth fail", which meets both login conditions.
    val rawMessage = causes
        .mapNotNull { it.message }
        .joinToString(" ")
        .lowercase()
    val authDenied = rawMessage.contains("auth") || rawMessage.contains("permission denied")
    // "permission denied" alone meets both conditions.
    // sshj reports a refused login as "exhausted available authentication methods".
    if (authDenied && (rawMessage.contains("fail") || rawMessage.contains("denied") || rawMessage.contains("exhausted"))) {
        return "SSH 登录失败，请检查用户名、密码或私钥是否正确。"
    }
    val reset = rawMessage.contains("connection reset") ||
        causes.any { it is SocketException && it.message.orEmpty().lowercase().contains("reset") }
    if (reset) {
        return "SSH 连接被服务器中断，请检查 SSH 服务和网络后重试。"
    }
    // isConnectionFailure is checked only on the outermost error, not on each cause.
    val closed = rawMessage.contains("not connected") ||
        rawMessage.contains("connection closed") ||
        error.isConnectionFailure()
    if (closed) {
        return "与服务器的连接已断开，请重试。"
    }
    causes.filterIsInstance<RunnerInstallException>().firstOrNull()?.let { install ->
        return "Runner 准备失败（${install.stage} / ${install.code}），请重试或检查服务器权限。"
    }
    causes.filterIsInstance<SshCommandException>().firstOrNull()?.let { command ->
        return "服务器命令执行失败（退出码 ${command.exitCode ?: "未知"}），请重试。"
    }
    // Takes the first non-blank message, collapses whitespace runs to one space and keeps at most
    // 240 characters, so "a\n\n b" becomes "a b".
    val compact = causes.mapNotNull { it.message }
        .firstOrNull { it.isNotBlank() }
        ?.replace(Regex("\\s+"), " ")
        ?.take(240)
    return if (compact == null) {
        "操作失败，请检查网络和服务器配置后重试。"
    } else {
        "操作失败：$compact"
    }
}

// Walks the cause chain, stopping at the first repeated throwable to avoid cycles.
private fun causeSequence(error: Throwable): Sequence<Throwable> = sequence {
    val visited = HashSet<Throwable>()
    var current: Throwable? = error
    // visited.add returns false for a throwable already seen, which ends the walk.
    while (current != null && visited.add(current)) {
        yield(current)
        current = current.cause
    }
}
