package ge.devtool.app.testmigration

import kotlinx.serialization.Serializable

/** Which platform a test comes from. */
@Serializable
internal enum class TestPlatform { ANDROID, IOS }
