package metadata

typealias Modality = kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf.Modality
