/*
 * Wraps a Kotlin reflection class descriptor so it can serve as a descriptor provider and a
 * default-type provider. Equality, hashing and the printed form all come from the wrapped
 * descriptor alone.
 */
package app.reflect.classes

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.types.SimpleType

open class ClassDescriptorHolder(
    final override val classDescriptor: ClassDescriptor,
    root: ClassDescriptorHolder?
) : ClassDescriptorProvider, DefaultTypeProvider {
    private val descriptor: ClassDescriptor = classDescriptor
    /**
     * With no root passed in, the holder is its own root.
     */
    private val root: ClassDescriptorHolder = root ?: this

    override val defaultType: SimpleType
        get() = classDescriptor.getDefaultType()

    /**
     * Only the descriptor is compared, so two holders with different roots but the same descriptor
     * are equal, which matches hashCode.
     */
    override fun equals(other: Any?): Boolean {
        return classDescriptor == (other as? ClassDescriptorHolder)?.classDescriptor
    }

    override fun hashCode(): Int {
        return classDescriptor.hashCode()
    }

    override fun toString(): String {
        return "Class{$defaultType}"
    }
}
