package sk.quabevan.aedictkanjidrawpractice.util.android

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Shared logger for this package's view helpers.
 */
object KViews {
    internal val log: Logger = LoggerFactory.getLogger(KViews::class.java)
}
