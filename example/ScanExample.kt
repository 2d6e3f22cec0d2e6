import ge.devtool.app.testmigration.TestSource
import ge.devtool.app.testmigration.WorkspaceScanner
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.serialization.json.Json

/**
 * Prints the scan of the workspace folder in `args[0]` as JSON, or, given a test id in `args[1]`,
 * that test's source lines.
 */
fun main(args: Array<String>) {
    // Made absolute and normalized first, so the scan's sourceRoot and the error message name the
    // same folder however args[0] was written.
    val root = Path.of(args[0]).toAbsolutePath().normalize()
    val result = WorkspaceScanner.scan(root)
    val id = args.getOrNull(1)
    if (id == null) {
        println(Json { prettyPrint = true }.encodeToString(result))
        return
    }
    val test = result.tests.firstOrNull { it.id == id }
    if (test == null) {
        System.err.println("No test with id $id in $root")
        exitProcess(1)
    }
    // When block returns null, the safe call prints nothing and the exit status stays 0.
    TestSource.block(root, TestSource.methodRef(test))?.forEach(::println)
}
