/*
 * Maps a test function to the declarations it depends on, using only the parsed files passed in.
 * Types and functions are grouped by name, and functions also by owner, once at construction.
 * collectSources first gathers setup functions of the test's owner and its supertypes, then the
 * types named in the body, then the called functions. It then drops type refs nested inside other
 * type refs and caps the count. Supertype closures are walked breadth-first and memoised per
 * starting name.
 */
package testscan

import ge.devtool.app.testmigration.SourceRef

class TestReferenceIndex(parsedFiles: List<SourceFile>) {
    private val typesByName = parsedFiles
        .flatMap { file -> file.source.types.map { file to it } }
        .groupBy { it.second.name }
    private val functionsByName = parsedFiles
        .flatMap { file -> file.source.functions.map { file to it } }
        .groupBy { it.second.name }
    /**
     * Built from every function pair, so functions with no owner share a single null-keyed group.
     */
    private val functionsByOwner = functionsByName.values
        .flatten()
        .groupBy { it.second.owner }
    /**
     * Filled lazily by supertypeClosure, and entries are never removed.
     */
    private val closureCache = mutableMapOf<String, List<Pair<SourceFile, TypeDecl>>>()

    fun findTypes(name: String): List<Pair<SourceFile, TypeDecl>> {
        return typesByName[name].orEmpty()
    }

    fun supertypeClosure(name: String): List<Pair<SourceFile, TypeDecl>> {
        return closureCache.getOrPut(name) { computeClosure(name) }
    }

    private fun computeClosure(name: String): List<Pair<SourceFile, TypeDecl>> {
        val results = mutableListOf<Pair<SourceFile, TypeDecl>>()
        val seen = mutableSetOf(name)
        // Starts from the direct supertypes of every type with this name, so the type itself never
        // appears in the result.
        var queue = findTypes(name).flatMap { it.second.supertypes }

        while (queue.isNotEmpty()) {
            val nextQueue = mutableListOf<String>()
            queue.forEach { superName ->
                if (!seen.add(superName)) return@forEach
                // Extension declarations share the name but add nothing, and their supertypes are
                // not followed. Example: A : B and B : C give [B] then [C], so the result is B, C.
                findTypes(superName).filter { it.second.kind != "extension" }.forEach {
                    results += it
                    nextQueue += it.second.supertypes
                }
            }
            queue = nextQueue
        }
        return results
    }

    fun collectSources(
        file: SourceFile,
        function: FunctionDecl,
        isExclusion: (FunctionDecl) -> Boolean,
        setupNames: Set<String> = emptySet(),
        setupAnnotations: Set<String> = emptySet(),
        maxResults: Int = 20,
    ): List<SourceRef> {
        val source = file.source
        // Keyed by path, start line and name, so a declaration reached twice is kept once. The
        // linked map keeps first-seen order, which the final take depends on.
        val seen = linkedMapOf<Triple<String, Int, String>, Pair<SourceRef, Boolean>>()
        fun add(sourceFile: SourceFile, name: String, startLine: Int, endLine: Int, isType: Boolean) {
            seen.putIfAbsent(Triple(sourceFile.path, startLine, name), SourceRef(name, sourceFile.path, startLine, endLine) to isType)
        }

        // Owner-side functions are kept only when they are setup functions by name or annotation.
        findSetupFunctions(function.owner, setupNames, setupAnnotations).forEach { (sourceFile, fn) ->
            add(sourceFile, fn.name, fn.startLine, fn.endLine, false)
        }
        // The owner's own name is excluded so the test's enclosing class is not listed as a
        // dependency.
        source.identifiersIn(function.bodyStart, function.bodyEnd)
            .filter { it != function.owner }
            .forEach { name ->
                findTypes(name).filter { it.second.kind != "extension" }.forEach { (sourceFile, type) ->
                    add(sourceFile, type.name, type.startLine, type.endLine, true)
                }
            }
        // A call to the function itself and toString, equals or hashCode are never looked up. The
        // caller's isExclusion predicate drops any further declarations.
        source.callNamesIn(function.bodyStart, function.bodyEnd)
            .filter { it != function.name && it !in objectMethodNames }
            .forEach { name ->
                functionsByName[name].orEmpty()
                    .filter { (_, declaration) -> !isExclusion(declaration) }
                    .forEach { (sourceFile, declaration) ->
                        add(sourceFile, declaration.name, declaration.startLine, declaration.endLine, false)
                    }
            }
        // Setup functions come first, then types, then calls, so when more than maxResults remain
        // the calls are cut first.
        return seen.values.toList().dedupeSources().take(maxResults)
    }

    // Drops flagged refs that lie strictly inside another flagged ref of the same file.
    private fun List<Pair<SourceRef, Boolean>>.dedupeSources(): List<SourceRef> {
        return filter { (source, isType) ->
            !isType || !any { (other, otherIsType) ->
                otherIsType &&
                    other !== source &&
                    other.file == source.file &&
                    other.startLine <= source.startLine &&
                    source.endLine <= other.endLine &&
                    (other.startLine != source.startLine || other.endLine != source.endLine)
            }
        }.map { it.first }
    }

    private fun findSetupFunctions(
        name: String?,
        setupNames: Set<String>,
        setupAnnotations: Set<String>,
    ): List<Pair<SourceFile, FunctionDecl>> {
        // A function with no owner has no setup functions to inherit.
        if (name == null) return emptyList()
        // The owner comes first and then its supertypes, so setup functions declared in base types
        // are found as well.
        val names = (listOf(name) + supertypeClosure(name).map { it.second.name }).distinct()
        return names.flatMap { functionsByOwner[it].orEmpty() }
            .filter { (_, declaration) ->
                declaration.name in setupNames ||
                    declaration.annotations.any { it.simpleName in setupAnnotations }
            }
    }

    companion object {
        /**
         * These names would match overrides in many types, so calls to them are not looked up.
         */
        private val objectMethodNames = setOf("toString", "equals", "hashCode")
    }
}
