package testscan

import ge.devtool.app.testmigration.TestFramework

/** The UI test frameworks found in use, with a note on where they were found. */
data class UiUse(val frameworks: Set<TestFramework>, val evidence: String)
