/*
 * Gives the generic master screens list, save, delete and pick-list queries over any table the
 * caller names, plus the lines of a BOM. Table and column names are written into the SQL text,
 * while values are always bound as parameters.
 */
package snr.keikopos.db

import java.util.UUID

/** A row of a master table: its id and the text of the columns its screen edits. */
data class MasterRow(val id: String, val values: Map<String, String>)

data class BomLine(val id: String, val kodeBarang: String, val nama: String?, val qty: Double)

/** The master screens' tables, each with id, kode UNIQUE and nama; table and column names come from the screens' fixed definitions. */
class MasterDao(private val db: KeikoDatabase) {
    /**
     * Each row's values are keyed by column name, and a NULL reads as an empty string. Rows are
     * ordered by kode.
     */
    fun list(table: String, columns: List<String>): List<MasterRow> =
        db.query("SELECT id, ${columns.joinToString()} FROM $table ORDER BY kode") { rs ->
            MasterRow(rs.getString(1), columns.withIndex().associate { (i, c) -> c to (rs.getString(i + 2) ?: "") })
        }

    /**
     * Returns null when no row has that kode.
     */
    fun idOfKode(table: String, kode: String): String? =
        db.query("SELECT id FROM $table WHERE kode = ?", kode) { it.getString(1) }.firstOrNull()

    /** Inserts the row under a new id when [id] is null, else updates it; returns the row's id. */
    fun save(table: String, id: String?, values: Map<String, Any?>): String {
        val cols = values.keys.toList()
        val params = values.values.toTypedArray()
        if (id != null) {
            // Parameter order matters: the values come first in map order, then the id for the
            // WHERE clause. Updating an id that no row holds changes nothing and still returns
            // that id.
            db.execute("UPDATE $table SET ${cols.joinToString { "$it = ?" }} WHERE id = ?", *params, id)
            return id
        }
        val newId = UUID.randomUUID().toString()
        // Example: with two columns the clause is VALUES (?, ?, ?), and the first placeholder
        // takes the new id.
        db.execute("INSERT INTO $table (id, ${cols.joinToString()}) VALUES (?${", ?".repeat(cols.size)})", newId, *params)
        return newId
    }

    fun delete(table: String, id: String) = db.execute("DELETE FROM $table WHERE id = ?", id)

    /** Choices from a master table: the [valueColumn] of each row to "kode - nama". */
    fun options(table: String, valueColumn: String): List<Pair<String, String>> =
        db.query("SELECT $valueColumn, kode, nama FROM $table ORDER BY kode") {
            // A NULL nama leaves just the kode, and a row with both gives, for example, "A01 -
            // Kantor".
            it.getString(1) to listOfNotNull(it.getString(2), it.getString(3)).joinToString(" - ")
        }

    /**
     * The LEFT JOIN keeps lines whose item no longer exists, with a null nama. Lines come back in
     * insertion order by rowid.
     */
    fun bomLines(bomId: String): List<BomLine> = db.query(
        """SELECT d.id, d.kode_barang, b.nama, d.qty FROM bom_detail d LEFT JOIN barang b ON b.kode = d.kode_barang
           WHERE d.bom_id = ? ORDER BY d.rowid""", bomId
    ) { BomLine(it.getString(1), it.getString(2), it.getString(3), it.getDouble(4)) }

    /**
     * Each line gets its own random id, so adding the same item twice creates two lines.
     */
    fun addBomLine(bomId: String, kodeBarang: String, qty: Double) = db.execute(
        "INSERT INTO bom_detail (id, bom_id, kode_barang, qty) VALUES (?, ?, ?, ?)",
        UUID.randomUUID().toString(), bomId, kodeBarang, qty
    )

    fun deleteBomLine(id: String) = db.execute("DELETE FROM bom_detail WHERE id = ?", id)
}

fun KeikoDatabase.masterDao() = MasterDao(this)
