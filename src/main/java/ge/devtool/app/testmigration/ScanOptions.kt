package ge.devtool.app.testmigration

/**
 * Defaults never cancel, ignore progress, and cap files at 1 MB and a scan at 50 MB.
 */
class ScanOptions(
    /** Returns `true` when the scan should stop. */
    val cancelCheck: () -> Boolean = { false },
    /** Receives scan progress values. */
    val progressCallback: (Int) -> Unit = {},
    /** Per-file size limit in bytes. */
    val maxFileBytes: Long = 1_000_000L,
    /** Size limit in bytes for the whole scan. */
    val maxTotalBytes: Long = 50_000_000L
)
