/*
 * Opens the SQLite file, turns on foreign keys and runs every statement of the bundled schema.sql
 * on each open. All reads and writes then go through query, execute and transaction, each holding
 * the connection's lock. DAO classes are built from this object on demand. A few helpers present
 * batch_stock rows as history headers keyed "kode|lokasi".
 */
package snr.keikopos.db

import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.sql.Types
import snr.keikopos.db.entities.BarangFarmasiEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.db.entities.HeaderHistoryBarangEntity
import snr.keikopos.models.JenisModel
import snr.keikopos.models.LokasiModel

/** The local SQLite database: plain JDBC on one connection, values always bound as parameters. */
class KeikoDatabase(path: String) {
    val connection: Connection = DriverManager.getConnection("jdbc:sqlite:$path")

    init {
        connection.createStatement().use { it.execute("PRAGMA foreign_keys = ON") }
        // This runs on every open, so the schema's statements must tolerate tables and seed rows
        // that already exist. The !! throws if schema.sql is missing from the classpath.
        val schema = KeikoDatabase::class.java.getResource("/schema.sql")!!.readText()
        // Statements are split at a semicolon that ends a line, and whole-line -- comments are
        // dropped. A statement must therefore not have a semicolon at the end of any of its inner
        // lines.
        schema.split(Regex(";\\s*\\n")).map { sql -> sql.lines().filterNot { it.trimStart().startsWith("--") }.joinToString("\n").trim() }
            .filter { it.isNotEmpty() }
            .forEach { sql -> connection.createStatement().use { it.execute(sql) } }
    }

    /**
     * JDBC parameters are 1-based, hence i + 1. Booleans are stored as 1 or 0 because SQLite has
     * no boolean type.
     */
    private fun bind(sql: String, params: Array<out Any?>) = connection.prepareStatement(sql).also { st ->
        params.forEachIndexed { i, p ->
            when (p) {
                null -> st.setNull(i + 1, Types.NULL)
                is Boolean -> st.setInt(i + 1, if (p) 1 else 0)
                else -> st.setObject(i + 1, p)
            }
        }
    }

    /**
     * The statement and the result set are both closed before this returns, so map must copy
     * everything it needs out of the row. The lock makes threads take turns on the single
     * connection.
     */
    fun <T> query(sql: String, vararg params: Any?, map: (ResultSet) -> T): List<T> = synchronized(connection) {
        bind(sql, params).use { st ->
            st.executeQuery().use { rs -> buildList { while (rs.next()) add(map(rs)) } }
        }
    }

    /**
     * Returns the number of rows the statement changed.
     */
    fun execute(sql: String, vararg params: Any?): Int = synchronized(connection) {
        bind(sql, params).use { it.executeUpdate() }
    }

    /** Runs [block] in one transaction: all its writes land, or none when it throws. */
    fun <T> transaction(block: () -> T): T = synchronized(connection) {
        // The lock is reentrant, so block may call query and execute on this same thread, while
        // other threads wait until the whole transaction ends. The earlier autocommit setting is
        // restored in finally.
        val auto = connection.autoCommit
        connection.autoCommit = false
        try {
            block().also { connection.commit() }
        } catch (e: Exception) {
            // Only Exception is caught here. After the rollback, the original exception is
            // rethrown unchanged.
            connection.rollback()
            throw e
        } finally {
            connection.autoCommit = auto
        }
    }

    fun barangDao() = BarangDao(this)
    fun stockDao() = StockDao(this)
    fun barangFarmasiDao() = BarangFarmasiDao(this)
    fun batchStockDao() = BatchStockDao(this)
    fun barangHargaCustomerDao() = BarangHargaCustomerDao(this)
    fun customerTypeDao() = CustomerTypeDao(this)

    /**
     * Both lookups read columns by their position in the SELECT and sort by kode.
     */
    fun getAllJenis(): List<JenisModel> =
        query("SELECT id, kode, nama FROM jenis ORDER BY kode") { JenisModel(it.getString(1), it.getString(2), it.getString(3)) }

    fun getAllLokasi(): List<LokasiModel> =
        query("SELECT id, kode, nama FROM lokasi ORDER BY kode") { LokasiModel(it.getString(1), it.getString(2), it.getString(3)) }

    fun findBarangFarmasiByKode(kode: String): BarangFarmasiEntity? = barangFarmasiDao().selectByKode(kode)

    /** The lokasi whose batch of the item was written last. */
    fun getLastHistoryBarang(kode: String): HeaderHistoryBarangEntity? =
        batchStockDao().selectByBarang(kode).maxByOrNull { it.createdAt }?.let { headerOf(kode, it.lokasi ?: "") }

    fun findHeaderHistoryBarang(kode: String, lokasi: String): HeaderHistoryBarangEntity? =
        if (batchStockDao().selectByBarang(kode).any { it.lokasi == lokasi }) headerOf(kode, lokasi) else null

    /** The header's batches that are not deleted, oldest first. */
    fun getItemHistoryBarangByHeader(id: String): List<BatchStockEntity>? {
        // The id must contain a '|', as headerOf builds it. Without one, split yields a single
        // part and the destructuring throws.
        val (kode, lokasi) = id.split('|', limit = 2)
        return batchStockDao().selectByBarang(kode).filter { it.lokasi == lokasi && it.isDeleted == 0 }.sortedBy { it.createdAt }
    }

    /**
     * Example: kode B01 and lokasi GUDANG give the header id "B01|GUDANG".
     */
    private fun headerOf(kode: String, lokasi: String) = HeaderHistoryBarangEntity("$kode|$lokasi", kode, lokasi)
}

/**
 * getDouble returns 0 for NULL, so wasNull is checked right after it to tell a stored 0 apart from
 * no value.
 */
fun ResultSet.getDoubleOrNull(column: String): Double? = getDouble(column).takeUnless { wasNull() }
