/*
 * Shows a full-screen Compose dialog that browses directories on a remote server and hands the
 * chosen path to onSelected. Every navigation step goes through loadPath: the first load, the
 * parent and home buttons, tapping a row, and the step after creating a folder. loadPath sets the
 * shared loading flag, fetches a listing with withReadyServerRetrying, and writes the path, parent
 * and children back into the dialog's remembered state through setter lambdas. Folder creation
 * checks the name with isValidWorkspaceName, builds the target with workspaceChildPath, creates it
 * remotely and then loads it.
 */
package app.zenlato

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import app.zenlato.core.runner.WorkspaceDirectory

import kotlinx.coroutines.launch

// 远程工作目录选择器：登录连接安全地列出已有目录，并可在当前目录中新建项目目录。
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorkspacePickerDialog(
    context: Context,
    server: StoredServer,
    initialPath: String,
    homePath: String,
    onDismiss: () -> Unit,
    onSelected: (String) -> Unit,
) {
    // Keyed on initialPath, so a new initialPath resets it. After each successful load it holds
    // listing.path, which is the server's reported form rather than the string that was requested.
    var currentPath by remember(initialPath) { mutableStateOf(initialPath) }
    // Stays null until a listing supplies a parent, and becomes null again when a listing reports
    // none; null disables the parent button.
    var parentPath by remember { mutableStateOf<String?>(null) }
    var directories by remember { mutableStateOf(emptyList<WorkspaceDirectory>()) }
    var newDirectoryName by remember { mutableStateOf("") }
    // Starts true, so the first frame already shows progress and locks the controls before the
    // LaunchedEffect below begins its load.
    var loading by remember { mutableStateOf(true) }
    var loadingMessage by remember { mutableStateOf("正在连接并验证 SSH 登录") }
    // Holds the text of the last failure; each load and each create clears it before starting.
    var error by remember { mutableStateOf<String?>(null) }
    // Kept apart from loading so the create button can show its own progress label while both
    // flags lock the other controls.
    var creating by remember { mutableStateOf(false) }
    // Coroutines launched in this scope are cancelled when the dialog leaves the composition,
    // which also stops any loadPath still running.
    val scope = rememberCoroutineScope()

    // Restarts whenever the endpoint id or initialPath changes, which cancels the previous load
    // and fetches initialPath again.
    LaunchedEffect(server.endpoint.id, initialPath) {
        loadPath(context, server, { loading = it }, { loadingMessage = it }, { error = it }, { currentPath = it }, { parentPath = it }, { directories = it }, initialPath)
    }

    // Outside taps never dismiss, and any other dismiss request is ignored while a load or create
    // is running.
    Dialog(
        onDismissRequest = { if (!loading && !creating) onDismiss() },
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        // Uses the same guard as onDismissRequest, so system back only closes the dialog when it
        // is idle.
        BackHandler(enabled = !loading && !creating) { onDismiss() }
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            Scaffold(
                topBar = {
                    TopAppBar(
                        title = { Text("选择远程目录") },
                        navigationIcon = {
                            TextButton(onClick = onDismiss, enabled = !loading && !creating) { Text("取消") }
                        },
                        actions = {
                            TextButton(
                                onClick = { onSelected(currentPath) },
                                enabled = !loading && !creating && currentPath.isNotBlank(),
                            ) { Text("选择") }
                        },
                    )
                },
            ) { innerPadding ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .imePadding()
                        .padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // During a load this still shows the previous path until the new listing
                    // succeeds.
                    Text(
                        text = currentPath,
                        style = MaterialTheme.typography.bodyMedium,
                        fontFamily = FontFamily.Monospace,
                    )
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        TextButton(
                            onClick = {
                                val target = parentPath
                                if (target != null) {
                                    scope.launch {
                                        loadPath(context, server, { loading = it }, { loadingMessage = it }, { error = it }, { currentPath = it }, { parentPath = it }, { directories = it }, target)
                                    }
                                }
                            },
                            enabled = !loading && !creating && parentPath != null,
                        ) { Text("上级目录") }
                        TextButton(
                            onClick = {
                                scope.launch {
                                    // The enabled check compares strings exactly, so "/home/u/"
                                    // and "/home/u" count as different paths.
                                    loadPath(context, server, { loading = it }, { loadingMessage = it }, { error = it }, { currentPath = it }, { parentPath = it }, { directories = it }, homePath)
                                }
                            },
                            enabled = !loading && !creating && currentPath != homePath,
                        ) { Text("家目录") }
                    }
                    // While loading, the directory list is replaced by the animated status
                    // message.
                    if (loading) {
                        Row(Modifier.padding(vertical = 6.dp)) {
                            AnimatedActionLabel(loadingMessage)
                        }
                    } else {
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            // An empty listing gets one message row; the items call below then
                            // adds nothing.
                            if (directories.isEmpty()) {
                                item { Text("当前目录下没有子目录") }
                            }
                            // Rows are keyed by full path, so each row keeps its identity across
                            // recompositions.
                            items(directories, key = { it.path }) { directory ->
                                Text(
                                    text = "${if (directory.isLink) "↳ " else ""}${directory.name}",
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // Tapping a row loads that entry's path as the new
                                            // current directory.
                                            val target = directory.path
                                            scope.launch {
                                                loadPath(context, server, { loading = it }, { loadingMessage = it }, { error = it }, { currentPath = it }, { parentPath = it }, { directories = it }, target)
                                            }
                                        }
                                        .padding(vertical = 11.dp),
                                    style = MaterialTheme.typography.bodyLarge,
                                    fontFamily = FontFamily.Monospace,
                                )
                            }
                        }
                    }
                    HorizontalDivider()
                    Text("在当前目录中新建文件夹", style = MaterialTheme.typography.titleSmall)
                    // isError is false while the field is empty, so an untouched field is not
                    // flagged.
                    OutlinedTextField(
                        value = newDirectoryName,
                        onValueChange = { newDirectoryName = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !loading && !creating,
                        label = { Text("文件夹名称") },
                        isError = newDirectoryName.isNotEmpty() && !isValidWorkspaceName(newDirectoryName),
                        supportingText = {
                            if (newDirectoryName.isNotEmpty() && !isValidWorkspaceName(newDirectoryName)) {
                                Text("名称不能是 . 或 ..，也不能包含 /")
                            }
                        },
                        singleLine = true,
                    )
                    TextButton(
                        onClick = {
                            val target = workspaceChildPath(currentPath, newDirectoryName.trim())
                            scope.launch {
                                creating = true
                                error = null
                                try {
                                    // If creation throws, the typed name is kept and the catch
                                    // below shows the error.
                                    withReadyServerRetrying(context, server) { it.client.createWorkspace(target) }
                                    newDirectoryName = ""
                                    // Enter the newly created directory.
                                    loadPath(context, server, { loading = it }, { loadingMessage = it }, { error = it }, { currentPath = it }, { parentPath = it }, { directories = it }, target)
                                } catch (caught: Throwable) {
                                    // Only errors from the create call reach this catch, because
                                    // loadPath catches its own failures and reports them through
                                    // the error setter.
                                    error = userFacingError(caught, server.endpoint)
                                } finally {
                                    // Runs even if the coroutine is cancelled, so the controls are
                                    // not left locked.
                                    creating = false
                                }
                            }
                        },
                        enabled = !loading && !creating && isValidWorkspaceName(newDirectoryName),
                    ) {
                        if (creating) AnimatedActionLabel("正在创建") else Text("新建并进入")
                    }
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        }
    }
}

/**
 * Takes setter lambdas instead of state objects, which lets the LaunchedEffect and the click
 * handlers share it. The loading setter is reset to false in finally whatever happens.
 */
private suspend fun loadPath(
    context: Context,
    server: StoredServer,
    loading: (Boolean) -> Unit,
    loadingMessage: (String) -> Unit,
    error: (String?) -> Unit,
    currentPath: (String) -> Unit,
    parentPath: (String?) -> Unit,
    directories: (List<WorkspaceDirectory>) -> Unit,
    path: String,
) {
    // The loading flag, status message and cleared error are set before the remote call, so the UI
    // locks before any network work starts.
    loading(true)
    loadingMessage("正在读取 $path 下的文件夹")
    error(null)
    try {
        val listing = withReadyServerRetrying(context, server) { it.client.workspaces(path) }
        // State changes only after a successful listing; on failure the previous path, parent and
        // rows remain and only the error is set.
        currentPath(listing.path)
        parentPath(listing.parentPath)
        directories(listing.directories)
    } catch (caught: Throwable) {
        error(userFacingError(caught, server.endpoint))
    } finally {
        loading(false)
    }
}

/**
 * Checks the trimmed name: it must not be empty, "." or "..", must be at most 255 UTF-16 chars,
 * and must not contain '/' or NUL. For example " .. " trims to ".." and is rejected.
 */
internal fun isValidWorkspaceName(value: String): Boolean {
    val name = value.trim()
    return name.isNotEmpty() &&
        name != "." &&
        name != ".." &&
        name.length <= 255 &&
        '/' !in name &&
        '\u0000' !in name
}

/**
 * Joins a parent path and a name with exactly one slash. "/" plus "app" gives "/app", "/srv/" plus
 * "app" gives "/srv/app", and "" plus "app" gives "/app" because trimEnd leaves "".
 */
internal fun workspaceChildPath(parent: String, name: String): String =
    if (parent == "/") "/$name" else parent.trimEnd('/') + "/$name"
