/*
 * Builds a Java property descriptor for a property reached through accessor methods. Most of its
 * fields come from the getter.
 */
package app.reflect.descriptors

import annotations.Annotations
import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.PropertyAccessorDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.PropertyDescriptor
import kotlin.reflect.jvm.internal.impl.load.java.descriptors.JavaPropertyDescriptor

/**
 * The getter supplies modality, visibility and source, and the overridden property supplies the
 * name. The boolean passed after visibility is true only when a setter is given. Annotations are
 * always empty, and the kind is always DECLARATION.
 */
class PropertyGetterDescriptorImpl(
    ownerDescriptor: ClassDescriptor,
    getterMethod: PropertyAccessorDescriptor,
    setterMethod: PropertyAccessorDescriptor?,
    overriddenProperty: PropertyDescriptor
) : JavaPropertyDescriptor(
    ownerDescriptor,
    Annotations.EMPTY,
    getterMethod.modality,
    getterMethod.visibility,
    setterMethod != null,
    overriddenProperty.name,
    getterMethod.source,
    null,
    CallableMemberDescriptor.Kind.DECLARATION,
    false,
    null
)
