package com.zendavel.videocall.util

/**
 * Extra keys of the call screens' intents.
 */
object Constants {
    const val EXTRA_HOST = "extra_host"
    const val EXTRA_SELF = "extra_self"
    const val EXTRA_PARTNER = "extra_partner"
    const val EXTRA_SESSION = "extra_session"
    const val EXTRA_DISCOVERED_BOT = "extra_discovered_bot"
}
