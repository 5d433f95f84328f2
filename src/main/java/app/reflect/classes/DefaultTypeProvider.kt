/*
 * Exposes a Kotlin reflection default simple type to implementers.
 */
package app.reflect.classes

import kotlin.reflect.jvm.internal.impl.types.SimpleType

interface DefaultTypeProvider {
    val defaultType: SimpleType
}
