/*
 * Scans a workspace for XCUITest methods by building groups of Swift sources. Groups come first
 * from the UI test targets in each project.pbxproj, then from leftover .swift files under a folder
 * whose name ends in UITests. Each group is parsed and kept only if it is a target group or one of
 * its files mentions XCUIApplication. In a kept group, classes that reach XCTestCase directly or
 * through the reference index have their parameterless, non-static, test-prefixed methods turned
 * into ScannedTest records, with test plan tags looked up for each one. Failures in project
 * parsing, file reading and file parsing go into one shared error list and do not stop the scan.
 */
package testscan

import ge.devtool.app.testmigration.ScanError
import ge.devtool.app.testmigration.ScanOptions
import ge.devtool.app.testmigration.ScannedTest
import ge.devtool.app.testmigration.TestFramework
import ge.devtool.app.testmigration.TestPlatform
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException

/**
 * Finds XCUITest cases (test methods of `XCTestCase` subclasses).
 *
 * The scanner combines two discovery signals:
 *
 * 1. UI test targets declared in project.pbxproj files.
 * 2. Folders on disk whose name ends with `UITests` (ignoring case) holding `.swift` files that
 *    belong to no such target; a folder only counts if one of its files uses `XCUIApplication`.
 *    Classes that inherit from an `XCTestCase` subclass defined in the same group count as well.
 */
object UiTestScanner {
    /**
     * Setup method names handed to the reference index whenever a test's reference closure is
     * built.
     */
    private val SETUP_METHOD_NAMES = setOf("setUp", "setUpWithError")

    fun scan(workspace: ScanResult, options: ScanOptions): IosScan {
        val errors = mutableListOf<ScanError>()
        val targetGroups = findTargetGroups(workspace, errors)
        // Target sources are excluded from folder discovery, so a file listed by a target is never
        // scanned a second time as part of a folder group.
        val targetSources = targetGroups.flatMap { it.sources }.toSet()
        val folderGroups = findSwiftFileGroups(workspace, targetSources)
        val groups = targetGroups + folderGroups

        val plan = TestPlanParser(workspace.filesEndingWith(".xctestplan"))
        val tests = groups.flatMap { group ->
            if (options.cancelCheck()) throw CancellationException("Scan cancelled")
            collectTests(workspace, group, plan, errors)
        }
        return IosScan(tests, errors)
    }

    private data class ScanGroup(val name: String, val sources: List<Path>, val evidence: String)

    private fun findTargetGroups(workspace: ScanResult, errors: MutableList<ScanError>): List<ScanGroup> =
        workspace.filesEndingWith("project.pbxproj").flatMap { projectFile ->
            val targets = runCatching { XcodeProject(projectFile, workspace).listUiTestTargets() }
                .onFailure { errors.add(ScanError(workspace.relativePath(projectFile), it.message ?: it.javaClass.simpleName)) }
                .getOrDefault(emptyList())
            targets.map { target ->
                ScanGroup(
                    name = target.name,
                    sources = collectTargetSources(workspace, projectFile, target, errors),
                    evidence = "in UI test target ${target.name}",
                )
            }
        }

    private fun collectTargetSources(
        workspace: ScanResult,
        projectFile: Path,
        target: UiTestTarget,
        errors: MutableList<ScanError>,
    ): List<Path> {
        val sources = target.sources
        val known = workspace.files.toSet()
        // Only paths found in workspace.files are kept. For example, a target that lists 5
        // sources, 2 of them absent, yields 3 sources and one error reporting "2 source file(s)".
        val (present, discarded) = sources.partition { it in known }
        if (discarded.isNotEmpty()) {
            errors.add(
                ScanError(
                    workspace.relativePath(projectFile),
                    "${target.name}: ${discarded.size} source file(s) outside the folder or missing",
                ),
            )
        }
        return present
    }

    private fun findSwiftFileGroups(workspace: ScanResult, knownSources: Set<Path>): List<ScanGroup> {
        val ownerFolders = workspace.filesEndingWith(".swift")
            .filter { it !in knownSources }
            .groupBy { findUiTestsFolder(workspace, it) }

        return ownerFolders.mapNotNull { (ownerFolder, sources) ->
            ownerFolder ?: return@mapNotNull null
            ScanGroup(
                name = ownerFolder.fileName.toString(),
                sources = sources,
                evidence = "in folder ${workspace.relativePath(ownerFolder)}",
            )
        }
    }

    private fun findUiTestsFolder(workspace: ScanResult, file: Path): Path? {
        var directory = file.parent
        // Walks up from the file's own directory and stops before the workspace root, so the root
        // itself never counts and the nearest matching folder wins. For example,
        // root/AppUITests/Screens/Login.swift maps to root/AppUITests.
        while (directory != null && directory.startsWith(workspace.root) && directory != workspace.root) {
            if (directory.fileName.toString().endsWith("UITests", ignoreCase = true)) return directory
            directory = directory.parent
        }
        return null
    }

    private fun collectTests(
        workspace: ScanResult,
        group: ScanGroup,
        plan: TestPlanParser,
        errors: MutableList<ScanError>,
    ): List<ScannedTest> {
        val files = group.sources.mapNotNull { path ->
            val relativePath = workspace.relativePath(path)
            runCatching {
                // A read or parse failure records an error and skips only that file.
                SourceFile(relativePath, SwiftDeclParser.parse(Files.readString(path)))
            }.onFailure { errors.add(ScanError(relativePath, it.message ?: it.javaClass.simpleName)) }.getOrNull()
        }

        // Folder groups need XCUIApplication evidence; target groups are trusted as UI test targets.
        val trusted = !group.evidence.startsWith("in folder") ||
            files.any { it.source.mask.masked.contains("XCUIApplication") }
        if (!trusted) return emptyList()

        val refs = TestReferenceIndex(files)
        val classes = files
            .flatMap { it.source.types }
            .filter { it.kind == "class" && ("XCTestCase" in it.supertypes || refs.supertypeClosure(it.name).any { f -> "XCTestCase" in f.second.supertypes }) }
        val classNames = classes.map { it.name }.toSet()
        // Ownership is checked by simple class name, so every class in the group that carries a
        // qualifying name is matched.
        val isCandidate: (FunctionDecl) -> Boolean = {
            it.owner in classNames && it.name.startsWith("test") && !it.hasParameters && !it.isStatic
        }

        val ancestor = commonAncestor(group.sources)
        return files.flatMap { file ->
            file.source.functions.filter(isCandidate).mapNotNull { fn ->
                val className = fn.owner ?: return@mapNotNull null
                // Holds the file's directory relative to the group's common ancestor, with
                // backslashes turned into slashes. With ancestor root/AppUITests, a file in
                // root/AppUITests/Login gives "Login", and a file directly in the ancestor gives
                // "".
                val ownerFolder = ancestor?.let {
                    workspace.root.resolve(file.path).parent?.let { dir -> it.relativize(dir).toString().replace('\\', '/') }
                } ?: ""
                ScannedTest(
                    id = buildTestId(TestPlatform.IOS, group.name, ownerFolder, className, fn.name),
                    platform = TestPlatform.IOS,
                    frameworks = setOf(TestFramework.XCUITEST),
                    group = group.name,
                    packageName = ownerFolder,
                    className = className,
                    methodName = fn.name,
                    filePath = file.path,
                    startLine = fn.startLine,
                    endLine = fn.endLine,
                    tags = plan.findTestTags(group.name, className, fn.name),
                    uiEvidence = group.evidence,
                    referenceClosure = refs.collectSources(file, fn, isCandidate, SETUP_METHOD_NAMES),
                )
            }
        }
    }

    /**
     * Starts at the first member's parent and climbs until every member lies beneath it. Returns
     * null for an empty list or when no shared ancestor exists. For example, a/b/X.swift and
     * a/c/Y.swift give a.
     */
    private fun commonAncestor(members: List<Path>): Path? {
        val anchor = members.firstOrNull() ?: return null
        var ancestor: Path = anchor.parent ?: return null
        for (member in members) {
            while (!member.startsWith(ancestor)) ancestor = ancestor.parent ?: return null
        }
        return ancestor
    }
}
