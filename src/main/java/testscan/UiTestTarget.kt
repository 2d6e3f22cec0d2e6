package testscan

import java.nio.file.Path

/** A UI-test bundle target: its name and its sources. */
data class UiTestTarget(val name: String, val sources: List<Path>)
