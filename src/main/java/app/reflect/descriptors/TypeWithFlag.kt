/*
 * Pairs a Kotlin type with a boolean flag, both read-only.
 */
package app.reflect.descriptors

import kotlin.reflect.jvm.internal.impl.types.KotlinType

class TypeWithFlag(val type: KotlinType, val flag: Boolean)
