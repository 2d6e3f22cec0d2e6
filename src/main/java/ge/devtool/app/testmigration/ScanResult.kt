/*
 * Serializable record of one scan of a source root: the tests found, the skippedNonUi count, the
 * errors and scannedAtMs.
 */
package ge.devtool.app.testmigration

import kotlinx.serialization.Serializable

@Serializable
data class ScanResult(
    val sourceRoot: String,
    val tests: List<ScannedTest>,
    val skippedNonUi: Int = 0,
    val errors: List<ScanError> = emptyList(),
    val scannedAtMs: Long = 0,
)
