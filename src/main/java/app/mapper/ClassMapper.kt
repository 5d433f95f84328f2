/*
 * Converts enum values from Kotlin's protobuf class metadata into the matching descriptor enums
 * Modality, ClassKind and Variance. Each function is a stateless when mapping that holds no shared
 * state, so they can be called in any order. toModality and toClassKind accept null and fall back
 * to FINAL and CLASS for null or any unlisted value. The two variance functions name each accepted
 * case, and projectionToVariance throws for STAR.
 */
package app.mapper

import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf
import kotlin.reflect.jvm.internal.impl.descriptors.Modality
import kotlin.reflect.jvm.internal.impl.descriptors.ClassKind
import kotlin.reflect.jvm.internal.impl.types.Variance

object ClassMapper {

    /**
     * Null input, or any constant not listed, gives FINAL.
     */
    fun toModality(modality: ProtoBuf.Modality?): Modality = when (modality) {
        ProtoBuf.Modality.FINAL -> Modality.FINAL
        ProtoBuf.Modality.OPEN -> Modality.OPEN
        ProtoBuf.Modality.ABSTRACT -> Modality.ABSTRACT
        ProtoBuf.Modality.SEALED -> Modality.SEALED
        else -> Modality.FINAL
    }

    // Star projections carry no variance and are rejected.
    fun projectionToVariance(projection: ProtoBuf.Type.Argument.Projection): Variance =
        when (projection) {
            ProtoBuf.Type.Argument.Projection.IN -> Variance.IN_VARIANCE
            ProtoBuf.Type.Argument.Projection.OUT -> Variance.OUT_VARIANCE
            ProtoBuf.Type.Argument.Projection.INV -> Variance.INVARIANT
            ProtoBuf.Type.Argument.Projection.STAR -> throw IllegalArgumentException("Only IN, OUT and INV are supported. Actual argument: $projection")
        }

    /**
     * OBJECT and COMPANION_OBJECT both map to OBJECT, so the companion distinction is lost here;
     * CLASS and null fall through to CLASS.
     */
    fun toClassKind(kind: ProtoBuf.Class.Kind?): ClassKind =
        when (kind) {
            ProtoBuf.Class.Kind.INTERFACE -> ClassKind.INTERFACE
            ProtoBuf.Class.Kind.ENUM_CLASS -> ClassKind.ENUM_CLASS
            ProtoBuf.Class.Kind.ENUM_ENTRY -> ClassKind.ENUM_ENTRY
            ProtoBuf.Class.Kind.ANNOTATION_CLASS -> ClassKind.ANNOTATION_CLASS
            ProtoBuf.Class.Kind.OBJECT, ProtoBuf.Class.Kind.COMPANION_OBJECT -> ClassKind.OBJECT
            else -> ClassKind.CLASS
        }

    /**
     * The when has no else branch and covers all three constants, so a new constant in that enum
     * would stop this from compiling.
     */
    fun toVariance(variance: ProtoBuf.TypeParameter.Variance): Variance =
        when (variance) {
            ProtoBuf.TypeParameter.Variance.IN -> Variance.IN_VARIANCE
            ProtoBuf.TypeParameter.Variance.OUT -> Variance.OUT_VARIANCE
            ProtoBuf.TypeParameter.Variance.INV -> Variance.INVARIANT
        }
}
