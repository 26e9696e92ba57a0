// STAND-IN for the sign-in service, which this program does not include: it signs in the
// user the database seeds (kode ADM), so the program starts without a sign-in screen.
package snr.keikopos.stubs

object SignInService {
    /** The kode of the user who is signed in. */
    fun signedInUserKode(): String = "ADM"
}
