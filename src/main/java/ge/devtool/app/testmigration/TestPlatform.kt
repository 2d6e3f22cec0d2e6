package ge.devtool.app.testmigration

import kotlinx.serialization.Serializable

/** Which platform a test comes from. */
@Serializable
enum class TestPlatform { ANDROID, IOS }
