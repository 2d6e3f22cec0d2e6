/*
 * Bundles the scanned tests, the skippedNonUi count and the scan errors into one immutable value.
 */
package testscan

import ge.devtool.app.testmigration.ScanError
import ge.devtool.app.testmigration.ScannedTest

data class AndroidScan(
    val tests: List<ScannedTest>,
    val skippedNonUi: Int,
    val errors: List<ScanError>,
)
