package ge.devtool.app.testmigration

import kotlinx.serialization.Serializable

/**
 * One UI test found by a scan. [startLine]..[endLine] is its method's 1-based inclusive span in
 * [filePath]; [runWith] stays null where the platform has no runner.
 */
@Serializable
data class ScannedTest(
    val id: String,
    val platform: TestPlatform,
    val frameworks: Set<TestFramework>,
    val group: String,
    val packageName: String,
    val className: String,
    val methodName: String,
    val filePath: String,
    val startLine: Int,
    val endLine: Int,
    val tags: List<ScannedTag>,
    val runWith: String? = null,
    val uiEvidence: String,
    val referenceClosure: List<SourceRef>,
)
