/*
 * Checks how ClassMapper converts kotlin-reflect's ProtoBuf metadata enums into its descriptor
 * enums: modality, class kind, type parameter variance and type argument projection. Each test
 * maps a list of inputs in order and compares the whole result list, so each expected value is
 * paired with its input by position.
 */
package app.mapper

import kotlin.reflect.jvm.internal.impl.descriptors.ClassKind
import kotlin.reflect.jvm.internal.impl.descriptors.Modality
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import kotlin.reflect.jvm.internal.impl.types.Variance
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf

class ClassMapperTest {
    /**
     * The expected variances in IN, OUT, INV order, shared by the two tests whose inputs list
     * those constants in the same order.
     */
    private val variances = listOf(Variance.IN_VARIANCE, Variance.OUT_VARIANCE, Variance.INVARIANT)

    @Test
    fun modalitiesMapOneToOneAndNullFallsBackToFinal() {
        // A null modality is accepted and maps to FINAL, the last expected element.
        val proto = listOf(ProtoBuf.Modality.FINAL, ProtoBuf.Modality.OPEN, ProtoBuf.Modality.ABSTRACT, ProtoBuf.Modality.SEALED, null)
        assertEquals(
            listOf(Modality.FINAL, Modality.OPEN, Modality.ABSTRACT, Modality.SEALED, Modality.FINAL),
            proto.map(ClassMapper::toModality)
        )
    }

    @Test
    fun classKindsMapWithCompanionAsObjectAndNullAsClass() {
        val proto = listOf(ProtoBuf.Class.Kind.CLASS, ProtoBuf.Class.Kind.INTERFACE, ProtoBuf.Class.Kind.ENUM_CLASS, ProtoBuf.Class.Kind.ENUM_ENTRY,
            ProtoBuf.Class.Kind.ANNOTATION_CLASS, ProtoBuf.Class.Kind.OBJECT, ProtoBuf.Class.Kind.COMPANION_OBJECT, null)
        // Both OBJECT and COMPANION_OBJECT map to OBJECT, so a companion cannot be told apart
        // after mapping; null maps to CLASS.
        assertEquals(
            listOf(ClassKind.CLASS, ClassKind.INTERFACE, ClassKind.ENUM_CLASS, ClassKind.ENUM_ENTRY, ClassKind.ANNOTATION_CLASS, ClassKind.OBJECT, ClassKind.OBJECT, ClassKind.CLASS),
            proto.map(ClassMapper::toClassKind)
        )
    }

    @Test
    fun typeParameterVariancesMapOneToOne() {
        val proto = listOf(ProtoBuf.TypeParameter.Variance.IN, ProtoBuf.TypeParameter.Variance.OUT, ProtoBuf.TypeParameter.Variance.INV)
        assertEquals(variances, proto.map(ClassMapper::toVariance))
    }

    @Test
    fun projectionsMapToVariancesAndAStarProjectionIsRejected() {
        val proto = listOf(ProtoBuf.Type.Argument.Projection.IN, ProtoBuf.Type.Argument.Projection.OUT, ProtoBuf.Type.Argument.Projection.INV)
        assertEquals(variances, proto.map(ClassMapper::projectionToVariance))
        // STAR has no variance, so projectionToVariance throws IllegalArgumentException with a
        // message that names the rejected value.
        val error = assertThrows(IllegalArgumentException::class.java) {
            ClassMapper.projectionToVariance(ProtoBuf.Type.Argument.Projection.STAR)
        }
        assertEquals("Only IN, OUT and INV are supported. Actual argument: STAR", error.message)
    }
}
