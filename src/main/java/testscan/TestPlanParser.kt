package testscan

import ge.devtool.app.testmigration.ScannedTag

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Maps a test to the test plans that run it, read from each `*.xctestplan` JSON file:
 *
 *  - `skippedTests` — tests excluded from a target;
 *  - `selectedTests` — when present, a whitelist: only tests listed there run.
 *
 * A test maps to the plan only if it isn't skipped AND (there is no selection OR it is listed). Names
 * are matched in `Class/method()`, `Class/method` and `Class` forms so any spelling matches.
 */
class TestPlanParser(paths: List<Path>) {

	private val targets: List<PlanTarget> = paths.flatMap(::readTargets)

	/** Tags for [testClass].[testMethod] of [target]: one "TestPlan" tag per plan that runs it. */
	fun findTestTags(target: String, testClass: String, testMethod: String): List<ScannedTag> {
		// Example: class `A`, method `b` gives `A`, `A/b()` and `A/b`; skipping the class skips
		// all its methods.
		val names = setOf(testClass, "$testClass/$testMethod()", "$testClass/$testMethod")
		return targets
			.filter { it.target == target }
			.filter { t -> names.none { it in t.skipped } && (t.selected?.any { it in names } ?: true) }
			.map { ScannedTag("TestPlan", it.plan) }
			.distinct()
	}

	private fun readTargets(path: Path): List<PlanTarget> {
		// Unreadable or non-object files contribute no targets rather than failing the whole scan.
		val obj = runCatching { json.parseToJsonElement(Files.readString(path)).jsonObject }.getOrNull()
			?: return emptyList()
		// Example: `Smoke.xctestplan` becomes plan `Smoke`.
		val plan = path.fileName.toString().removeSuffix(".xctestplan")
		val list = obj["testTargets"] as? JsonArray ?: return emptyList()
		return list.mapNotNull { element ->
			val entry = element as? JsonObject ?: return@mapNotNull null
			val targetObj = entry["target"] as? JsonObject ?: return@mapNotNull null
			val name = targetObj["name"]?.jsonPrimitive?.content ?: return@mapNotNull null
			// Only an explicit `false` disables; a missing or non-boolean `enabled` keeps the
			// target.
			if (entry["enabled"]?.jsonPrimitive?.booleanOrNull == false) return@mapNotNull null
			// `skippedTests`/`selectedTests` must be arrays or absent; otherwise the target is dropped.
			if (!isArrayOrMissing(entry, "skippedTests") || !isArrayOrMissing(entry, "selectedTests")) return@mapNotNull null
			PlanTarget(
				plan = plan,
				target = name,
				skipped = readStringSet(entry, "skippedTests").orEmpty(),
				selected = readStringSet(entry, "selectedTests"),
			)
		}
	}

	// Primitive entries are kept as their string content; other entries are dropped.
	private fun readStringSet(obj: JsonObject, key: String): Set<String>? =
		(obj[key] as? JsonArray)?.mapNotNull { runCatching { it.jsonPrimitive.content }.getOrNull() }?.toSet()

	private fun isArrayOrMissing(obj: JsonObject, key: String): Boolean {
		val element = obj[key]
		return element == null || element is JsonArray
	}

	/**
	 * @property skipped qualified names excluded from this target.
	 * @property selected when non-null, a whitelist within this target (an empty one selects nothing).
	 */
	private data class PlanTarget(
		val plan: String, // file name without .xctestplan
		val target: String,
		val skipped: Set<String>,
		val selected: Set<String>?,
	)

	private companion object {
		/**
		 * Unknown keys are ignored, so extra plan fields don't break parsing.
		 */
		val json = Json { ignoreUnknownKeys = true }
	}
}
