package ge.devtool.app.testmigration

import java.nio.file.Path
import testscan.TestScanner
import testscan.UiTestScanner

/** Scans a workspace once for Android and iOS UI tests and merges both into one [ScanResult]. */
object WorkspaceScanner {
    fun scan(root: Path, options: ScanOptions = ScanOptions()): ScanResult {
        // The tree is walked once and the same walk feeds both scanners, so the walk's own errors
        // appear once.
        val walk = testscan.ScanResult.scan(root, options)
        val android = TestScanner.scan(walk, options)
        val ios = UiTestScanner.scan(walk, options)
        // skippedNonUi comes from the Android scan alone; the iOS result adds nothing to it.
        return ScanResult(
            sourceRoot = root.toString(),
            tests = android.tests + ios.tests,
            skippedNonUi = android.skippedNonUi,
            errors = walk.errors + android.errors + ios.errors,
            scannedAtMs = System.currentTimeMillis(),
        )
    }
}
