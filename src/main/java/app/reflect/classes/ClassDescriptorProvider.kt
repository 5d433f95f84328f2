/*
 * Exposes a Kotlin reflection class descriptor to implementers.
 */
package app.reflect.classes

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor

interface ClassDescriptorProvider {
    val classDescriptor: ClassDescriptor
}
