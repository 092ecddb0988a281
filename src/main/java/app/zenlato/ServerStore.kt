/*
 * Keeps saved server records, each with its pinned host key, in one SQLite table and converts them
 * to and from StoredServer. SQLiteOpenHelper opens the file on the first readableDatabase or
 * writableDatabase access, calling onConfigure and then onCreate for a new file. list, insert and
 * delete are all @Synchronized on the same instance, so calls through one ServerStore run one at a
 * time. The COLUMNS order fixes the cursor indices that list reads.
 */
package app.zenlato

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.zenlato.core.model.HostKeyPin
import app.zenlato.core.model.ServerEndpoint

internal class ServerStore(context: Context) :
    SQLiteOpenHelper(context, "zenlato-mobile.db", null, 1) {

    /**
     * Runs each time a connection opens, before onCreate, so the foreign-key setting applies to
     * every connection rather than only the first.
     */
    override fun onConfigure(database: SQLiteDatabase) {
        database.setForeignKeyConstraintsEnabled(true)
    }

    /**
     * Called only when the file has no schema yet; the CHECK constraints reject a port outside
     * 1..65535 and any authentication kind other than the two listed, so such rows fail in
     * insertOrThrow.
     */
    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(
            """
            CREATE TABLE servers (
                id TEXT PRIMARY KEY NOT NULL,
                display_name TEXT NOT NULL,
                host TEXT NOT NULL,
                port INTEGER NOT NULL CHECK (port BETWEEN 1 AND 65535),
                username TEXT NOT NULL,
                authentication_kind TEXT NOT NULL
                    CHECK (authentication_kind IN ('password', 'privateKey')),
                host_key_algorithm TEXT NOT NULL,
                host_key_base64 TEXT NOT NULL,
                host_key_fingerprint TEXT NOT NULL,
                created_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
    }

    /**
     * Only reached once the constructor's version is raised above a file's stored version; it then
     * throws IllegalStateException, so opening that file fails instead of migrating it.
     */
    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        error("No Zenlato database upgrade exists; old data is unsupported")
    }

    /**
     * Returns every row ordered by display name ignoring case, with created_at breaking ties; an
     * empty table yields an empty list, and use closes the cursor even when a getter throws.
     */
    @Synchronized
    fun list(): List<StoredServer> =
        readableDatabase.query(
            "servers", COLUMNS, null, null, null, null,
            "display_name COLLATE NOCASE, created_at",
        ).use { cursor ->
            ArrayList<StoredServer>(cursor.count).apply {
                // Indices 0 to 9 follow COLUMNS, so reordering that array without changing these
                // getters would read the wrong fields.
                while (cursor.moveToNext()) {
                    add(
                        StoredServer(
                            endpoint = ServerEndpoint(
                                id = cursor.getString(0),
                                displayName = cursor.getString(1),
                                host = cursor.getString(2),
                                port = cursor.getInt(3),
                                username = cursor.getString(4),
                            ),
                            authenticationKind = cursor.getString(5),
                            hostKeyPin = HostKeyPin(
                                algorithm = cursor.getString(6),
                                canonicalKeyBase64 = cursor.getString(7),
                                sha256Fingerprint = cursor.getString(8),
                            ),
                            createdAt = cursor.getLong(9),
                        ),
                    )
                }
            }
        }

    /**
     * insertOrThrow raises SQLException on a constraint failure, such as a duplicate id or a port
     * of 0, instead of returning -1.
     */
    @Synchronized
    fun insert(server: StoredServer) {
        val inserted = writableDatabase.insertOrThrow(
            "servers",
            null,
            ContentValues().apply {
                put("id", server.endpoint.id)
                put("display_name", server.endpoint.displayName)
                put("host", server.endpoint.host)
                put("port", server.endpoint.port)
                put("username", server.endpoint.username)
                put("authentication_kind", server.authenticationKind)
                put("host_key_algorithm", server.hostKeyPin.algorithm)
                put("host_key_base64", server.hostKeyPin.canonicalKeyBase64)
                put("host_key_fingerprint", server.hostKeyPin.sha256Fingerprint)
                put("created_at", server.createdAt)
            },
        )
        // Turns a -1 row id into IllegalStateException so a failed insert is never silent.
        check(inserted != -1L)
    }

    /**
     * Removes the row with this id; an unknown id deletes nothing and raises no error.
     */
    @Synchronized
    fun delete(serverId: String) {
        writableDatabase.delete("servers", "id = ?", arrayOf(serverId))
    }

    private companion object {
        val COLUMNS = arrayOf(
            "id", "display_name", "host", "port", "username", "authentication_kind",
            "host_key_algorithm", "host_key_base64", "host_key_fingerprint", "created_at",
        )
    }
}
