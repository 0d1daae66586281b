package app

/** The panel blocks this device for security, for the [reason] it gives. */
class SecurityBlockedEvent(@JvmField val reason: String)
