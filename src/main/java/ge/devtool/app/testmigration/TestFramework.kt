package ge.devtool.app.testmigration

import kotlinx.serialization.Serializable

/** The UI-test framework/technology a test uses, with its label. */
@Serializable
enum class TestFramework(val label: String) {
    /**
     * The label is the display text; the constant name is what serialization writes.
     */
    ESPRESSO("Espresso"),
    COMPOSE("Compose UI test"),
    UIAUTOMATOR("UiAutomator"),
    XCUITEST("XCUITest"),
}
