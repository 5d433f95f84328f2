package declarations

typealias ClassDescriptor = kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor

typealias PropertyAccessorDescriptor = kotlin.reflect.jvm.internal.impl.descriptors.PropertyAccessorDescriptor

typealias PropertyDescriptor = kotlin.reflect.jvm.internal.impl.descriptors.PropertyDescriptor
