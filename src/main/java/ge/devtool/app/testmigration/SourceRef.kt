package ge.devtool.app.testmigration

import kotlinx.serialization.Serializable

/**
 * The scanned location of one test method. [name] is the `Class.method` label;
 * [file] is workspace-relative and the line range is 1-based inclusive.
 */
@Serializable
data class SourceRef(
    val name: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
)
