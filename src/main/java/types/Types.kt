package types

typealias KotlinType = kotlin.reflect.jvm.internal.impl.types.KotlinType

typealias SimpleType = kotlin.reflect.jvm.internal.impl.types.SimpleType

typealias Variance = kotlin.reflect.jvm.internal.impl.types.Variance
