/*
 * Reads and writes an item's variants and its individual units, both keyed by the item's kode.
 * Each DAO is a thin wrapper over KeikoDatabase, built on demand by the extension functions below,
 * and maps rows to its entity by column name.
 */
package snr.keikopos.db

import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity

class BarangVarianDao(private val db: KeikoDatabase) {
    /**
     * Ordered by atribut1, then nilai1, then nilai2, so variants sharing an attribute stay
     * together. A NULL harga stays null instead of becoming 0.
     */
    fun selectByBarang(kode: String): List<BarangVarianEntity> =
        db.query("SELECT * FROM barang_varian WHERE kode_barang = ? ORDER BY atribut1, nilai1, nilai2", kode) {
            BarangVarianEntity(
                it.getString("id"), it.getString("kode_barang"), it.getString("atribut1"), it.getString("nilai1"),
                it.getString("atribut2"), it.getString("nilai2"), it.getString("barcode"), it.getDoubleOrNull("harga"), it.getDouble("stok")
            )
        }

    /**
     * When the key already exists, SQLite's INSERT OR REPLACE deletes the old row and inserts this
     * one. Every column, stok included, takes the passed value.
     */
    fun upsert(v: BarangVarianEntity) {
        db.execute(
            "INSERT OR REPLACE INTO barang_varian (id, kode_barang, atribut1, nilai1, atribut2, nilai2, barcode, harga, stok) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
            v.id, v.kodeBarang, v.atribut1, v.nilai1, v.atribut2, v.nilai2, v.barcode, v.harga, v.stok
        )
    }

    fun delete(id: String) = db.execute("DELETE FROM barang_varian WHERE id = ?", id)
}

class BarangUnitDao(private val db: KeikoDatabase) {
    /**
     * Units come back oldest first by created_at. qty reads a NULL as 0 through getInt.
     */
    fun selectByBarang(kode: String): List<BarangUnitEntity> =
        db.query("SELECT * FROM barang_unit WHERE kode_barang = ? ORDER BY created_at", kode) {
            BarangUnitEntity(
                it.getString("id"), it.getString("kode_barang"), it.getString("barcode"), it.getString("nama_unit"), it.getInt("qty"),
                it.getDoubleOrNull("hpp"), it.getString("lokasi"), it.getString("status"), it.getString("kode_produksi"),
                it.getString("tanggal_masuk"), it.getLong("created_at")
            )
        }

    /**
     * As with variants, a replace overwrites the whole row, created_at included, with the entity's
     * values.
     */
    fun upsert(u: BarangUnitEntity) {
        db.execute(
            "INSERT OR REPLACE INTO barang_unit (id, kode_barang, barcode, nama_unit, qty, hpp, lokasi, status, kode_produksi, tanggal_masuk, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            u.id, u.kodeBarang, u.barcode, u.namaUnit, u.qty, u.hpp, u.lokasi, u.status, u.kodeProduksi, u.tanggalMasuk, u.createdAt
        )
    }

    fun delete(id: String) = db.execute("DELETE FROM barang_unit WHERE id = ?", id)
}

/**
 * Each call builds a new DAO that holds nothing but the database reference.
 */
fun KeikoDatabase.barangVarianDao() = BarangVarianDao(this)
fun KeikoDatabase.barangUnitDao() = BarangUnitDao(this)
