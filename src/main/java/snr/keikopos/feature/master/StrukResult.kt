/*
 * Every save outcome carries a message, and the sealed class lets a when over StrukResult cover
 * all four kinds without an else.
 */
package snr.keikopos.feature.master

/** The outcome of a save. */
sealed class StrukResult(open val message: String) {
    data class Success(override val message: String) : StrukResult(message)
    data class DuplicateError(override val message: String) : StrukResult(message)
    data class UpgradeRequired(override val message: String) : StrukResult(message)
    data class Error(override val message: String) : StrukResult(message)
}
