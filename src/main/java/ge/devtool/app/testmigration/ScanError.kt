/*
 * Serializable record pairing a scanned file with its error message.
 */
package ge.devtool.app.testmigration

import kotlinx.serialization.Serializable

@Serializable
data class ScanError(val file: String, val message: String)
