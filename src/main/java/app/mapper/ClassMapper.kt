package app.mapper

import metadata.Modality
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf.Class as ProtoClassDescriptor
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf.TypeParameter as ProtoTypeParameter
import descriptors.ClassKind
import types.Variance
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf.Type.Argument.Projection as ProjectionKind

object ClassMapper {

    /**
     * A null or unlisted modality falls back to FINAL, so unknown input yields a final class and
     * never an error.
     */
    fun toModality(modality: Modality?): descriptors.Modality = when (modality) {
        Modality.FINAL -> descriptors.Modality.FINAL
        Modality.OPEN -> descriptors.Modality.OPEN
        Modality.ABSTRACT -> descriptors.Modality.ABSTRACT
        Modality.SEALED -> descriptors.Modality.SEALED
        else -> descriptors.Modality.FINAL
    }

    // Star projections carry no variance and are rejected.
    fun projectionToVariance(projection: ProjectionKind): Variance =
        when (projection) {
            ProjectionKind.IN -> Variance.IN_VARIANCE
            ProjectionKind.OUT -> Variance.OUT_VARIANCE
            ProjectionKind.INV -> Variance.INVARIANT
            ProjectionKind.STAR -> throw IllegalArgumentException("Only IN, OUT and INV are supported. Actual argument: $projection")
        }

    /**
     * Null, CLASS and any unlisted kind become CLASS. Companion objects map to plain OBJECT, so
     * the companion distinction is lost here.
     */
    fun toClassKind(kind: ProtoClassDescriptor.Kind?): ClassKind =
        when (kind) {
            ProtoClassDescriptor.Kind.INTERFACE -> ClassKind.INTERFACE
            ProtoClassDescriptor.Kind.ENUM_CLASS -> ClassKind.ENUM_CLASS
            ProtoClassDescriptor.Kind.ENUM_ENTRY -> ClassKind.ENUM_ENTRY
            ProtoClassDescriptor.Kind.ANNOTATION_CLASS -> ClassKind.ANNOTATION_CLASS
            ProtoClassDescriptor.Kind.OBJECT, ProtoClassDescriptor.Kind.COMPANION_OBJECT -> ClassKind.OBJECT
            else -> ClassKind.CLASS
        }

    /**
     * There is no else branch, so every constant must be listed and a new one will not compile
     * until it is mapped.
     */
    fun toVariance(variance: ProtoTypeParameter.Variance): Variance =
        when (variance) {
            ProtoTypeParameter.Variance.IN -> Variance.IN_VARIANCE
            ProtoTypeParameter.Variance.OUT -> Variance.OUT_VARIANCE
            ProtoTypeParameter.Variance.INV -> Variance.INVARIANT
        }
}
