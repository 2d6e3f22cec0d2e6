/*
 * Builds a test identifier of the form platform:module:qualifiedClass#method.
 */
package testscan

import ge.devtool.app.testmigration.TestPlatform

fun buildTestId(platform: TestPlatform, moduleId: String, packageName: String, className: String, methodName: String): String {
    val plat = platform.name.lowercase()
    // An empty package leaves the class unqualified: module app, class LoginTest, method testA
    // gives <platform>:app:LoginTest#testA.
    val packagePrefix = if (packageName.isEmpty()) "" else "$packageName."
    val qualifiedClass = "$packagePrefix$className"
    return "$plat:$moduleId:$qualifiedClass#$methodName"
}
