/*
 * Checks that UnaryFunction and QuaternaryFunction objects can be called with plain call syntax
 * and passed as method references, and that a null argument prints as "null" in a template.
 */
package app.function

import org.junit.Assert.assertEquals
import org.junit.Test

class FunctionsTest {
    @Test
    fun functionObjectsAreCalledLikePlainFunctions() {
        val twice = object : UnaryFunction<Int, Int> {
            override fun invoke(arg: Int) = arg * 2
        }
        val join = object : QuaternaryFunction<String, Int, Char, Boolean?, String> {
            override fun invoke(p1: String, p2: Int, p3: Char, p4: Boolean?) = "$p1$p2$p3$p4"
        }
        assertEquals(6, twice(3))
        assertEquals(listOf(2, 4), listOf(1, 2).map(twice::invoke))
        assertEquals("a1bnull", join("a", 1, 'b', null))
    }
}
