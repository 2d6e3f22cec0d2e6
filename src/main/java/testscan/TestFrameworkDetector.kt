/*
 * Collects the UI test frameworks a parsed file uses in two passes: imports are matched against
 * package prefixes, then the masked source text is searched for call patterns. Each framework is
 * kept once, in first-seen order. The evidence string comes from the first hit only, so import
 * hits always come before call hits. A file with neither kind of hit still counts as Espresso if
 * it imports an activity launcher; otherwise the result is null.
 */
package testscan

import ge.devtool.app.testmigration.TestFramework

/** Detects the UI test frameworks a parsed source file uses, with a short note on the evidence. */
internal object TestFrameworkDetector {

    /**
     * Imports are matched by prefix, and the first matching entry wins. For example,
     * "androidx.test.espresso.Espresso.onView" maps to ESPRESSO.
     */
    private val frameworkImports: List<Pair<String, TestFramework>> = listOf(
        "androidx.compose.ui.test" to TestFramework.COMPOSE,
        "androidx.test.espresso" to TestFramework.ESPRESSO,
        "androidx.test.uiautomator" to TestFramework.UIAUTOMATOR,
        "com.kaspersky.kaspresso" to TestFramework.ESPRESSO,
        "com.kaspersky.components.composesupport" to TestFramework.COMPOSE,
        "io.github.kakaocup" to TestFramework.ESPRESSO,
        "com.agoda.kakao" to TestFramework.ESPRESSO,
        "com.adevinta.android.barista" to TestFramework.ESPRESSO,
        "com.atiurin.ultron" to TestFramework.ESPRESSO,
    )

    /**
     * These are consulted only when no import prefix and no call pattern matched.
     */
    private val activityLaunchers = listOf(
        "androidx.test.core.app.ActivityScenario",
        "androidx.test.ext.junit.rules.ActivityScenarioRule",
        "androidx.test.rule.ActivityTestRule",
    )

    private val callPatterns: List<Pair<Regex, TestFramework>> = listOf(
        Regex("""\bonNodeWith\w*\s*\(""") to TestFramework.COMPOSE,
        Regex("""\bonAllNodesWith\w*\s*\(""") to TestFramework.COMPOSE,
        Regex("""\bcreateComposeRule\b""") to TestFramework.COMPOSE,
        Regex("""\bcreateAndroidComposeRule\b""") to TestFramework.COMPOSE,
        Regex("""\bonView\s*\(""") to TestFramework.ESPRESSO,
        Regex("""\bonData\s*\(""") to TestFramework.ESPRESSO,
        Regex("""\bUiDevice\b""") to TestFramework.UIAUTOMATOR,
    )

    fun detectFrameworks(source: ParsedSource): UiUse? {
        val frameworks = LinkedHashSet<TestFramework>()
        var evidence: String? = null
        for (import in source.imports) {
            val hit = frameworkImports.firstOrNull { import.startsWith(it.first) } ?: continue
            frameworks += hit.second
            if (evidence == null) evidence = "imports ${hit.first}"
        }
        // Call patterns search source.mask.masked rather than the imports.
        val mask = source.mask.masked
        for ((pattern, framework) in callPatterns) {
            // find takes only the first match, so each pattern adds its framework at most once.
            val match = pattern.find(mask) ?: continue
            frameworks += framework
            // A hit like "onView (" becomes "onView"; a match with no parenthesis, such as
            // "createComposeRule", is kept whole.
            if (evidence == null) evidence = "calls ${match.value.substringBefore('(').trim()}"
        }
        if (frameworks.isEmpty()) {
            // For example, importing androidx.test.core.app.ActivityScenario gives "launches an
            // activity (ActivityScenario)".
            val launch = source.imports.firstOrNull { import -> activityLaunchers.any { import.startsWith(it) } } ?: return null
            return UiUse(setOf(TestFramework.ESPRESSO), "launches an activity (${launch.substringAfterLast('.')})")
        }
        return UiUse(frameworks, evidence ?: "uses UI test APIs")
    }
}
