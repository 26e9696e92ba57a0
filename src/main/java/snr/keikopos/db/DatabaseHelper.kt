/*
 * Holds one shared KeikoDatabase for the whole process, opened on first use and replaced after
 * close.
 */
package snr.keikopos.db

import java.io.File

/**
 * Opens the database once, at the path of the system property `keikopos.db`
 * (by default `~/.keikopos/keikopos.db`), creating its tables and seed rows.
 */
object DatabaseHelper {
    private var db: KeikoDatabase? = null

    val path: String
        get() = System.getProperty("keikopos.db") ?: File(System.getProperty("user.home"), ".keikopos/keikopos.db").path

    /**
     * Synchronized, so two threads opening at the same moment both get the same instance.
     */
    @Synchronized
    fun getDatabase(): KeikoDatabase = db ?: run {
        // Creates the parent folder first so the file can be created there.
        File(path).absoluteFile.parentFile?.mkdirs()
        KeikoDatabase(path).also { db = it }
    }

    /** Closes the open database, so the next call opens the one the setting names now. */
    @Synchronized
    fun close() {
        db?.connection?.close()
        db = null
    }
}
