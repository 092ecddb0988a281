package app.zenlato

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import app.zenlato.core.model.ServerEndpoint
import app.zenlato.core.ssh.AndroidCredentialVault
import app.zenlato.core.ssh.HostKeyCandidate
import app.zenlato.core.ssh.SecretKind
import app.zenlato.core.ssh.SshjConnector

import java.util.UUID

import kotlinx.coroutines.launch

/**
 * Two ways to authenticate, visible only within this file.
 */
private enum class AuthenticationChoice { PASSWORD, PRIVATE_KEY }

// 添加服务器：填写地址和登录方式，取得服务器的主机密钥并由用户核对指纹后才保存。
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddServerScreen(context: Context, onBack: () -> Unit, onSaved: (StoredServer) -> Unit) {
    val serverId = rememberSaveable { UUID.randomUUID().toString() }
    var displayName by rememberSaveable { mutableStateOf("") }
    var command by rememberSaveable { mutableStateOf("") }
    var commandError by remember { mutableStateOf<String?>(null) }
    var host by rememberSaveable { mutableStateOf("") }
    var port by rememberSaveable { mutableStateOf(DEFAULT_SSH_PORT_TEXT) }
    var username by rememberSaveable { mutableStateOf("") }
    var errors by remember { mutableStateOf(EndpointFieldErrors()) }
    var choice by rememberSaveable { mutableStateOf(AuthenticationChoice.PASSWORD) }
    // Secrets stay in memory only, never in the saved instance state.
    var password by remember { mutableStateOf("") }
    var privateKey by remember { mutableStateOf("") }
    var passphrase by remember { mutableStateOf("") }
    var secretError by remember { mutableStateOf<String?>(null) }
    var inspecting by remember { mutableStateOf(false) }
    var candidate by remember { mutableStateOf<HostKeyCandidate?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Shows every field's message and returns the endpoint only when all fields pass.
    fun checkedEndpoint(): ServerEndpoint? {
        val validation = validateEndpointFields(host, port, username)
        errors = validation.errors
        secretError = when {
            choice == AuthenticationChoice.PASSWORD && password.isEmpty() -> "请输入密码"
            choice == AuthenticationChoice.PRIVATE_KEY && privateKey.isBlank() -> "请粘贴 OpenSSH 私钥"
            else -> null
        }
        val endpoint = validation.endpoint ?: return null
        if (secretError != null) return null
        return ServerEndpoint(serverId, displayName.trim().ifEmpty { endpoint.host }, endpoint.host, endpoint.port, endpoint.username)
    }

    // Nothing is kept before the user confirms the host key.
    fun save(endpoint: ServerEndpoint, confirmed: HostKeyCandidate) {
        try {
            val vault = AndroidCredentialVault(context)
            if (choice == AuthenticationChoice.PASSWORD) {
                vault.put(serverId, SecretKind.PASSWORD, password.toByteArray(Charsets.UTF_8))
            } else {
                vault.put(serverId, SecretKind.PRIVATE_KEY, privateKey.trim().toByteArray(Charsets.UTF_8))
                if (passphrase.isNotEmpty()) {
                    vault.put(serverId, SecretKind.PRIVATE_KEY_PASSPHRASE, passphrase.toByteArray(Charsets.UTF_8))
                }
            }
            val kind = if (choice == AuthenticationChoice.PASSWORD) "password" else "privateKey"
            onSaved(StoredServer(endpoint, kind, confirmed.confirmedPin(), System.currentTimeMillis()))
        } catch (caught: Exception) {
            error = userFacingError(caught, endpoint)
        }
    }

    BackHandler { onBack() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("添加服务器") },
                navigationIcon = { TextButton(onClick = onBack) { Text("返回") } },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = displayName,
                onValueChange = { displayName = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !inspecting,
                label = { Text("名称") },
                placeholder = { Text("留空则使用服务器地址") },
                singleLine = true,
            )
            OutlinedTextField(
                value = command,
                onValueChange = { command = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !inspecting,
                label = { Text("粘贴 SSH 命令") },
                placeholder = { Text("ssh root@example.com -p 22") },
                isError = commandError != null,
                supportingText = commandError?.let { { Text(it) } },
                singleLine = true,
            )
            TextButton(
                onClick = {
                    val imported = importEndpointFields(command)
                    if (imported == null) {
                        commandError = "无法识别，请粘贴 ssh user@host -p 端口 或 ssh://user@host:端口"
                    } else {
                        commandError = null
                        host = imported.host
                        port = imported.port.toString()
                        username = imported.username
                    }
                },
                enabled = !inspecting && command.isNotBlank(),
            ) { Text("填入") }
            OutlinedTextField(
                value = host,
                onValueChange = { host = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !inspecting,
                label = { Text("服务器地址") },
                isError = errors.host != null,
                supportingText = errors.host?.let { { Text(it) } },
                singleLine = true,
            )
            OutlinedTextField(
                value = port,
                onValueChange = { port = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !inspecting,
                label = { Text("端口") },
                isError = errors.port != null,
                supportingText = errors.port?.let { { Text(it) } },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !inspecting,
                label = { Text("用户名") },
                isError = errors.username != null,
                supportingText = errors.username?.let { { Text(it) } },
                singleLine = true,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = choice == AuthenticationChoice.PASSWORD,
                    onClick = { choice = AuthenticationChoice.PASSWORD },
                    label = { Text("密码登录") },
                    enabled = !inspecting,
                )
                FilterChip(
                    selected = choice == AuthenticationChoice.PRIVATE_KEY,
                    onClick = { choice = AuthenticationChoice.PRIVATE_KEY },
                    label = { Text("私钥登录") },
                    enabled = !inspecting,
                )
            }
            if (choice == AuthenticationChoice.PASSWORD) {
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !inspecting,
                    label = { Text("密码") },
                    isError = secretError != null,
                    supportingText = secretError?.let { { Text(it) } },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
            } else {
                OutlinedTextField(
                    value = privateKey,
                    onValueChange = { privateKey = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !inspecting,
                    label = { Text("OpenSSH 私钥") },
                    placeholder = { Text("-----BEGIN OPENSSH PRIVATE KEY-----") },
                    isError = secretError != null,
                    supportingText = secretError?.let { { Text(it) } },
                    textStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                    minLines = 4,
                    maxLines = 8,
                )
                OutlinedTextField(
                    value = passphrase,
                    onValueChange = { passphrase = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !inspecting,
                    label = { Text("私钥口令（没有可留空）") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
            }
            TextButton(
                onClick = {
                    val endpoint = checkedEndpoint() ?: return@TextButton
                    scope.launch {
                        inspecting = true
                        error = null
                        try {
                            candidate = SshjConnector().inspectHostKey(endpoint)
                        } catch (caught: Throwable) {
                            error = userFacingError(caught, endpoint)
                        } finally {
                            inspecting = false
                        }
                    }
                },
                enabled = !inspecting,
            ) {
                if (inspecting) AnimatedActionLabel("正在获取服务器主机密钥") else Text("下一步：核对主机密钥")
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }

    candidate?.let { offered ->
        AlertDialog(
            onDismissRequest = { candidate = null },
            title = { Text("核对主机密钥") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("算法：${offered.algorithm}")
                    Text("SHA-256 指纹：")
                    Text(offered.sha256Fingerprint, fontFamily = FontFamily.Monospace)
                    Text("请在服务器上用 ssh-keygen -lf 查看主机公钥的指纹，一致时再保存。之后每次连接都只接受这把密钥。")
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        candidate = null
                        checkedEndpoint()?.let { save(it, offered) }
                    },
                ) { Text("指纹一致，保存") }
            },
            dismissButton = { TextButton(onClick = { candidate = null }) { Text("取消") } },
        )
    }
}
