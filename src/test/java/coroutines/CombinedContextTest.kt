/*
 * Tests CombinedContext, built as a left context plus one element. They check lookup by key (a
 * newer element wins), left-to-right fold and toString, removal by key, and that equality and
 * hashCode ignore order.
 */
package coroutines

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CombinedContextTest {
    private class Named(val name: String, key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key) {
        override fun toString() = name
    }

    private object KeyA : CoroutineContext.Key<Named>
    private object KeyB : CoroutineContext.Key<Named>
    private object KeyC : CoroutineContext.Key<Named>

    private val a = Named("a", KeyA)
    private val b = Named("b", KeyB)
    private val c = Named("c", KeyC)

    @Test
    fun getFoldAndToString() {
        val abc = CombinedContext(CombinedContext(a, b), c)
        assertSame(b, abc[KeyB])
        assertSame(a, abc[KeyA])
        /**
         * a2 has the same key as a but is added later, so the lookup returns a2.
         */
        val newer = CombinedContext(CombinedContext(a, b), Named("a2", KeyA))
        assertEquals("a2", newer[KeyA].toString())
        assertEquals(listOf("a", "b", "c"), abc.fold(listOf<String>()) { acc, e -> acc + e.toString() })
        assertEquals("[a, b, c]", abc.toString())
    }

    @Test
    fun minusKey() {
        val abc = CombinedContext(CombinedContext(a, b), c)
        // When the key is absent, the same instance comes back rather than a copy.
        assertSame(abc, abc.minusKey(object : CoroutineContext.Key<Named> {}))
        assertSame(a, CombinedContext(a, b).minusKey(KeyB))
        // Removing one side of a pair leaves the bare remaining element, not a wrapper around it.
        assertSame(b, CombinedContext(a, b).minusKey(KeyA))
        assertEquals("[a, c]", abc.minusKey(KeyB).toString())
        assertSame(EmptyCoroutineContext, a.minusKey(KeyA))
    }

    @Test
    fun equalsAndHashCodeIgnoreOrder() {
        val ab = CombinedContext(CombinedContext(a, b), c)
        // Holds the same three elements in reverse order, so equality here compares contents.
        val ba = CombinedContext(CombinedContext(c, b), a)
        assertEquals(ab, ba)
        assertEquals(ab.hashCode(), ba.hashCode())
        assertNotEquals(ab, CombinedContext(a, b))
        assertNull(CombinedContext(a, b)[KeyC])
    }
}
