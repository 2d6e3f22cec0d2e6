/*
 * Reads a .pbxproj plist and maps each UI-testing native target to the Swift files it compiles.
 * The object table is parsed once at construction, and a child-to-parent index built from every
 * entry's children lets resolvePath climb group chains up to a directory. Sources arrive by two
 * routes, files listed in PBXSourcesBuildPhase entries and synchronized folders whose Swift files
 * are looked up in the workspace scan result, and the two lists are merged without duplicates.
 */
package testscan

import java.nio.file.Files
import java.nio.file.Path

/**
 * resolves the UI test targets of an Xcode `.pbxproj` to their Swift source files. Supports
 * both classic build phases and synchronized folders.
 */
class XcodeProject(private val projectFile: Path, private val workspace: ScanResult) {
    /**
     * The project file sits inside the .xcodeproj bundle, so two parents up is the directory
     * holding the bundle; for App/App.xcodeproj/project.pbxproj that is App.
     */
    private val rootDir = projectFile.parent.parent

    @Suppress("UNCHECKED_CAST")
    private val objects: Map<String, Map<String, Any?>> =
        PlistParser.parse(Files.readString(projectFile))["objects"] as? Map<String, Map<String, Any?>> ?: emptyMap()

    // child -> parent
    private val parentOf: Map<String, String> = buildMap {
        // If a child id appears under several entries, the entry iterated last wins.
        for ((id, entry) in objects)
            for (child in readStringList(entry, "children"))
                put(child, id)
    }

    fun listUiTestTargets(): List<UiTestTarget> = objects.values
        .filter { it["isa"] == "PBXNativeTarget" && it["productType"] == "com.apple.product-type.bundle.ui-testing" }
        .map { target ->
            UiTestTarget(
                name = target["name"] as? String ?: "UITests",
                sources = (collectBuildPhaseSwift(target) + collectSynchronizedSwift(target)).distinct()
            )
        }

    private fun collectBuildPhaseSwift(target: Map<String, Any?>): List<Path> =
        readStringList(target, "buildPhases")
            .mapNotNull { objects[it] }
            .filter { it["isa"] == "PBXSourcesBuildPhase" }
            .flatMap { readStringList(it, "files") }
            .mapNotNull { objects[it]?.get("fileRef") as? String }
            .mapNotNull { resolvePath(it) }
            .filter { it.toString().endsWith(".swift") }

    /**
     * Synchronized folders list no files of their own, so their Swift files come from the workspace
     * under the resolved folder.
     */
    private fun collectSynchronizedSwift(target: Map<String, Any?>): List<Path> =
        readStringList(target, "fileSystemSynchronizedGroups")
            .mapNotNull { resolvePath(it) }
            .flatMap { workspace.filesUnder(it, ".swift") }

    /** resolves `path` + `sourceTree` of an object by walking up the group chain. */
    private fun resolvePath(objectId: String, depth: Int = 0): Path? {
        val entry = objects[objectId] ?: return null
        // Caps the upward walk at 64 levels so a cyclic parent chain cannot recurse forever.
        if (depth > 64) return null
        val path = entry["path"] as? String
        // An absent sourceTree counts as group-relative; any other tree name resolves to null, so
        // its files are dropped.
        return when (entry["sourceTree"] as? String ?: "<group>") {
            "<absolute>" -> path?.let { Path.of(it).normalize() }
            "SOURCE_ROOT" -> if (path == null) rootDir else rootDir.resolve(path).normalize()
            "<group>" -> {
                val parentPath = parentOf[objectId]?.let { resolvePath(it, depth + 1) } ?: rootDir
                if (path == null) parentPath else parentPath.resolve(path).normalize()
            }
            else -> null
        }
    }

    private companion object {
        fun readStringList(map: Map<String, Any?>, key: String): List<String> {
            @Suppress("UNCHECKED_CAST")
            return (map[key] as? List<Any?> ?: emptyList()).filterIsInstance<String>()
        }
    }
}
