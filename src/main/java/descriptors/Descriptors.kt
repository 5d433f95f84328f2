package descriptors

typealias ClassKind = kotlin.reflect.jvm.internal.impl.descriptors.ClassKind

typealias Modality = kotlin.reflect.jvm.internal.impl.descriptors.Modality
