package testscan

import ge.devtool.app.testmigration.ScanError
import ge.devtool.app.testmigration.ScannedTest

/** iOS/XCUITest scan output: the tests found and the errors met on the way. */
data class IosScan(
    val tests: List<ScannedTest>,
    val errors: List<ScanError>,
)
