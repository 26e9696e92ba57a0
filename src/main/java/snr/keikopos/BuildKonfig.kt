package snr.keikopos

object BuildKonfig {
    /**
     * Keep in step with VERSION_CODE: 5.2.0 here pairs with 520.
     */
    val APP_VERSION: String = "5.2.0"
    val VERSION_CODE: Int = 520
}
