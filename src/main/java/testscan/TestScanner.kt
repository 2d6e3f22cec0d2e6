/*
 * Scans source files in two phases: each .kt or .java file that the resolver places in a source
 * set is read and parsed into a per-group bucket, then each bucket is turned into tests. A read or
 * parse failure is recorded as a ScanError, and the scan continues. Within a group, framework
 * detection runs once per file. Each @Test method takes its UI evidence from its own file, then
 * from a supertype's file, then from a file its class uses. Tags, RunWith and @Before-reached
 * references are gathered per test.
 */
package testscan

import ge.devtool.app.testmigration.ScanError
import ge.devtool.app.testmigration.ScanOptions
import ge.devtool.app.testmigration.ScannedTag
import ge.devtool.app.testmigration.ScannedTest
import ge.devtool.app.testmigration.TestPlatform
import java.nio.file.Files
import java.util.concurrent.CancellationException

/**
 * Scans the Kotlin and Java sources of a tree for tests, grouped by the source set the resolver
 * assigns to each file. A JUnit `@Test` method is reported only when UI test evidence is found in
 * its own file, in a file of one of its class's supertypes, or in a file it uses; the others are
 * counted as skipped.
 */
internal object TestScanner {

    fun scan(workspace: ScanResult, options: ScanOptions): AndroidScan {
        val resolver = AndroidTestSourceResolver(workspace)
        val errors = mutableListOf<ScanError>()
        val byGroup = linkedMapOf<String, MutableList<SourceFile>>()
        for (path in workspace.filesEndingWith(".kt", ".java")) {
            // Cancellation is checked before each file and throws out of scan, so partial results
            // are discarded.
            if (options.cancelCheck()) throw CancellationException("Scan cancelled")
            // Files the resolver gives no group are never read.
            val group = resolver.resolveSourceSet(path) ?: continue
            val relPath = workspace.relativePath(path)
            // The ".java" extension picks the parser mode. Any exception from reading or parsing
            // is captured, and the failure is recorded under the exception's message, or its
            // class's simple name when there is no message.
            runCatching { SourceParser.parse(Files.readString(path), relPath.endsWith(".java")) }
                .onSuccess { byGroup.getOrPut(group) { mutableListOf() }.add(SourceFile(relPath, it)) }
                .onFailure { errors += ScanError(relPath, it.message ?: it::class.java.simpleName) }
        }

        val tests = mutableListOf<ScannedTest>()
        var skipped = 0
        for ((group, files) in byGroup) {
            // Groups are processed in the order their first file was seen, because byGroup is a
            // linked map.
            val (groupTests, groupSkipped) = TestClassGroup(group, files).toScannedTests()
            tests += groupTests
            skipped += groupSkipped
        }
        return AndroidScan(tests, skipped, errors)
    }

    /**
     * Matching is by simple name only, so any annotation named Test qualifies, whatever its
     * package.
     */
    private fun isTestMethod(f: FunctionDecl): Boolean =
        f.annotations.any { it.simpleName == "Test" }

    /**
     * Annotations with these simple names never become tags.
     */
    private val libraryAnnotations = setOf(
        "Test", "Before", "After", "BeforeClass", "AfterClass", "Rule", "ClassRule", "JvmField",
        "JvmStatic", "RunWith", "Throws", "Suppress", "SuppressLint", "OptIn", "Override",
        "Composable", "JvmOverloads", "JvmName", "Deprecated", "TargetApi", "RequiresApi",
        "Inject", "UiThreadTest", "FixMethodOrder",
    )

    /** Turns the annotations outside the common library set into distinct tags with their cleaned, non-blank arguments. */
    private fun toTags(annotations: List<AnnotationUse>): List<ScannedTag> =
        annotations.filter { it.simpleName !in libraryAnnotations }
            .map { ScannedTag(it.simpleName, it.args?.let(::cleanAnnotationName)?.takeIf { value -> value.isNotBlank() }) }
            .distinct()

    /**
     * For example, "AndroidJUnit4::class.java" becomes "AndroidJUnit4", and Java's "Foo.class"
     * becomes "Foo"; whitespace runs collapse to one space.
     */
    private fun cleanAnnotationName(value: String): String =
        value.replace("::class.java", "")
            .replace("::class", "")
            .replace(".class", "")
            .replace(Regex("\\s+"), " ")
            .trim()

    private class TestClassGroup(
        private val group: String,
        private val entries: List<SourceFile>,
    ) {
        private val index = TestReferenceIndex(entries)
        // Each file is detected once and looked up by path; files without evidence map to null.
        private val frameworkByPath = entries.associate { it.path to TestFrameworkDetector.detectFrameworks(it.source) }

        fun toScannedTests(): Pair<List<ScannedTest>, Int> {
            val tests = mutableListOf<ScannedTest>()
            var skipped = 0
            for (file in entries) {
                for (method in file.source.functions.filter { isTestMethod(it) }) {
                    // The owner must be a type declared in the same file. Without one, the method
                    // is skipped even if its file shows UI evidence.
                    val type = method.owner?.let { owner -> file.source.types.firstOrNull { it.name == owner } }
                    val ui = type?.let { resolveFramework(file, it, method) } ?: frameworkByPath[file.path]
                    if (ui == null || type == null) { skipped++; continue }
                    tests += buildTest(file, type, method, ui)
                }
            }
            return tests to skipped
        }

        private fun resolveFramework(file: SourceFile, type: TypeDecl, method: FunctionDecl): UiUse? {
            // The file's own detection wins over inherited or referenced evidence.
            frameworkByPath[file.path]?.let { return it }

            for ((superFile, superType) in index.supertypeClosure(type.name)) {
                // The first supertype with evidence wins, wrapped as, for example, "extends
                // BaseTest (imports androidx.test.espresso)".
                frameworkByPath[superFile.path]?.let { ui ->
                    return ui.copy(evidence = "extends ${superType.name} (${ui.evidence})")
                }
            }

            // A synthetic FunctionDecl spanning bodyOpen to bodyClose lets collectSources gather
            // references from the whole class body rather than one method. The Int.MAX_VALUE limit
            // lets every referenced file be checked.
            val classBody = FunctionDecl(method.name, type.name, emptyList(), false, false, 0, 0, type.bodyOpen, type.bodyClose)
            for (ref in index.collectSources(file, classBody, TestScanner::isTestMethod, maxResults = Int.MAX_VALUE)) {
                frameworkByPath[ref.file]?.let { ui -> return ui.copy(evidence = "uses ${ref.name} (${ui.evidence})") }
            }

            return null
        }

        private fun buildTest(file: SourceFile, type: TypeDecl, method: FunctionDecl, ui: UiUse): ScannedTest {
            val inherited = index.supertypeClosure(type.name).reversed().flatMap { it.second.annotations }
            val annotations = inherited + type.annotations
            // distinct collapses identical tags, such as the same tag with the same argument on
            // both a base class and the test.
            val tags = toTags(annotations + method.annotations)
            val pkg = file.source.packageName
            val id = buildTestId(TestPlatform.ANDROID, group, pkg, type.name, method.name)
            val runWith = annotations.lastOrNull { it.simpleName == "RunWith" }?.args?.let(::cleanAnnotationName)
            // The reference closure is collected from the test method with Before marked as a
            // setup annotation, using collectSources' default result limit.
            val beforeRefs = index.collectSources(
                file,
                method,
                TestScanner::isTestMethod,
                setupAnnotations = setOf("Before"),
            )
            return ScannedTest(
                id = id, platform = TestPlatform.ANDROID, frameworks = ui.frameworks,
                group = group, packageName = pkg, className = type.name, methodName = method.name,
                filePath = file.path, startLine = method.startLine, endLine = method.endLine,
                tags = tags, runWith = runWith, uiEvidence = ui.evidence, referenceClosure = beforeRefs,
            )
        }
    }
}
