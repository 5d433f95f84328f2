package app.reflect.descriptors

/**
 * kotlin-reflect's property descriptor for Java members, whose protected constructor takes the
 * owner, annotations, modality, visibility, var flag, name, source, original, kind, static-final
 * flag and user data.
 */
typealias PropertyDescriptorImpl = kotlin.reflect.jvm.internal.impl.load.java.descriptors.JavaPropertyDescriptor
