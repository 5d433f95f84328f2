/*
 * Tests ClassDescriptorHolder, PropertyGetterDescriptorImpl and TypeWithFlag against the real
 * descriptors that kotlin-reflect builds for the nested Sample class. descriptorOf calls a
 * getDescriptor method reflectively. The owner field holds Sample's class descriptor, and the
 * properties field holds its property descriptors keyed by name. Sample's open protected var and
 * its public val give two properties that differ in modality, visibility and mutability.
 */
package app.reflect.descriptors

import app.reflect.classes.ClassDescriptorHolder
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.PropertyDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.Modality
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.reflect.full.declaredMemberProperties

class ReflectionDescriptorsTest {
    open class Sample {
        protected open var counter = 0
        val label = ""
    }

    // kotlin-reflect's own descriptors, read from its KClass and KProperty implementations.
    private fun descriptorOf(element: Any): Any = element.javaClass.getMethod("getDescriptor").invoke(element)

    private val owner = descriptorOf(Sample::class) as ClassDescriptor
    /**
     * Only properties declared in Sample itself, keyed by name: counter and label.
     */
    private val properties = Sample::class.declaredMemberProperties.associate { it.name to descriptorOf(it) as PropertyDescriptor }

    @Test
    fun holdersCompareAndHashByClassDescriptorOnlyAndPrintTheDefaultType() {
        val holder = ClassDescriptorHolder(owner, null)
        val string = ClassDescriptorHolder(descriptorOf(String::class) as ClassDescriptor, null)
        // The second constructor argument plays no part in equality, so holders with the same
        // class descriptor are equal.
        assertEquals(holder, ClassDescriptorHolder(owner, string))
        assertEquals(owner.hashCode(), holder.hashCode())
        assertNotEquals(holder, string)
        // A holder never equals the bare descriptor it wraps, even though their hashes match.
        assertNotEquals(holder, owner)
        assertEquals("Class{Sample}", holder.toString())
        assertSame(owner.defaultType, holder.defaultType)
    }

    @Test
    fun getterDescriptorTakesTheGetterTraitsThePropertyNameAndVarFromTheSetter() {
        val counter = properties.getValue("counter")
        val getter = counter.getter!!
        // The getter traits come from counter's getter and the name comes from label; isVar
        // depends on whether a setter is passed.
        val descriptor = PropertyGetterDescriptorImpl(owner, getter, counter.setter, properties.getValue("label"))
        assertEquals(Modality.OPEN, descriptor.modality)
        assertSame(getter.visibility, descriptor.visibility)
        // Visibility follows the getter, not the property that supplies the name.
        assertNotEquals(properties.getValue("label").visibility, descriptor.visibility)
        assertSame(getter.source, descriptor.source)
        assertEquals("label", descriptor.name.asString())
        assertTrue(descriptor.isVar)
        // Passing no setter makes isVar false even for a var property.
        assertFalse(PropertyGetterDescriptorImpl(owner, getter, null, counter).isVar)
        assertSame(owner, descriptor.containingDeclaration)
    }

    @Test
    fun typesWithFlagAreEqualOnlyToThemselves() {
        val type = TypeWithFlag(owner.defaultType, true)
        assertEquals(type, type)
        // Two instances with the same type and flag are not equal, so equality holds only for the
        // same object.
        assertNotEquals(TypeWithFlag(owner.defaultType, true), type)
    }
}
