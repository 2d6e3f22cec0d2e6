/*
 * Serializable name with an optional value, whose equality and hashing both use the two fields.
 */
package ge.devtool.app.testmigration

import kotlinx.serialization.Serializable

@Serializable
class ScannedTag(val name: String, val value: String? = null) {
    /**
     * A null or blank value prints just the name, so ScannedTag("a", "") and ScannedTag("a") print
     * alike yet stay unequal.
     */
    override fun toString(): String = if (value.isNullOrBlank()) name else "$name($value)"

    override fun hashCode(): Int = name.hashCode() * 31 + (value?.hashCode() ?: 0)

    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        other !is ScannedTag -> false
        name != other.name -> false
        value != other.value -> false
        else -> true
    }
}
