/*
 * Answers who is signed in, with which role, company and plan. The user's kode comes from the
 * sign-in service once and is turned into an id on first use. Every getter then re-reads the user
 * row by that id and follows its hak_akses and perusahaan keys.
 */
package snr.keikopos.data

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.PerusahaanEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.stubs.BillingService
import snr.keikopos.stubs.SignInService

/**
 * The signed-in user. Role and company are read from the database on each call, so a change
 * made in the master screens shows at once.
 */
class SessionManager(private val userKode: String = SignInService.signedInUserKode()) {
    /**
     * This is a getter, not a stored value, so each query runs against whatever database
     * DatabaseHelper holds at that moment, including one reopened after close.
     */
    private val db get() = DatabaseHelper.getDatabase()

    // Signed in by kode, then held by id, so a change of the user's kode keeps the session.
    private val signedInUserId by lazy { db.query("SELECT id FROM users WHERE kode = ?", userKode) { it.getString(1) }.firstOrNull() }

    /**
     * If the kode matched no user, the id is null. A null binds as SQL NULL, which equals nothing,
     * so this returns null. It also returns null once the user row is deleted.
     */
    fun getCurrentUser(): UserEntity? =
        db.query("SELECT id, kode, nama, hak_akses_id, perusahaan_id FROM users WHERE id = ?", signedInUserId) {
            UserEntity(it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getString(5))
        }.firstOrNull()

    fun getUserId(): String? = getCurrentUser()?.id

    /** The user's kode, which prefixes the ids of the transactions they make. */
    val id: String? get() = getCurrentUser()?.kode

    /**
     * Each of these getters costs one query for the user plus one for the linked row. It returns
     * null when either link is missing.
     */
    fun getCurrentHakAkses(): HakAksesEntity? = getCurrentUser()?.hakAksesId?.let { haId ->
        db.query("SELECT id, kode, nama, permissions FROM hak_akses WHERE id = ?", haId) {
            HakAksesEntity(it.getString(1), it.getString(2), it.getString(3), it.getString(4))
        }.firstOrNull()
    }

    fun getCurrentPerusahaan(): PerusahaanEntity? = getCurrentUser()?.perusahaanId?.let { pId ->
        db.query("SELECT id, kode, nama, tipe_usaha FROM perusahaan WHERE id = ?", pId) {
            PerusahaanEntity(it.getString(1), it.getString(2), it.getString(3), it.getString(4))
        }.firstOrNull()
    }

    /** The tenant's plan, as billing answers it. */
    fun getPlan(): String = BillingService.planOf(getCurrentPerusahaan()?.id)

    companion object {
        /** The session the program signed in at its start. */
        var current: SessionManager? = null
    }
}
