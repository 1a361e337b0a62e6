/*
 * Stores a coroutine context as a chain in which each node pairs an older left context with one
 * newest element. Lookups walk from the newest element to the oldest, folds apply the oldest
 * first, and key removal rebuilds only the nodes it has to.
 */
package coroutines

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key
import kotlin.coroutines.EmptyCoroutineContext

internal class CombinedContext(
	private val left: CoroutineContext,
	private val element: Element,
) : CoroutineContext, Serializable {
	private fun size(): Int {
		var cur = this
		// Starts at 2 because a node's left side holds at least one element, so (A + B) + C counts
		// 3.
		var size = 2
		while (true) {
			cur = cur.left as? CombinedContext ?: return size
			size++
		}
	}
	
	private fun contains(element: Element): Boolean =
		get(element.key) == element

	// True when every element of the given chain is held by this context
	private fun containsAll(context: CombinedContext): Boolean {
		var cur = context
		while (true) {
			if (!contains(cur.element)) return false
			val next = cur.left
			if (next is CombinedContext) {
				cur = next
			} else {
				// The innermost left side is a lone element rather than another chain.
				return contains(next as Element)
			}
		}
	}
	
	override fun <E : Element> get(key: Key<E>): E? {
		var cur = this
		while (true) {
			cur.element[key]?.let { return it }
			val next = cur.left
			if (next is CombinedContext) {
				cur = next
			} else {
				return next[key]
			}
		}
	}

	override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
		
		operation(left.fold(initial, operation), element)
	
	override fun minusKey(key: Key<*>): CoroutineContext {
		element[key]?.let { return left }
		val newLeft = left.minusKey(key)
		return when {
			newLeft === left -> this
			// Removing the only other element leaves this element by itself instead of a
			// one-element chain.
			newLeft === EmptyCoroutineContext -> element
			else -> CombinedContext(newLeft, element)
		}
	}
	
	override fun hashCode(): Int = left.hashCode() + element.hashCode()
	
	override fun equals(other: Any?): Boolean {
		// Equal size plus containment means the same set of elements in any order, and the summed
		// hashCode likewise ignores order.
		return this === other || other is CombinedContext &&
			other.size() == size() &&
			other.containsAll(this)
	}

	override fun toString(): String =
		fold("") { acc, element ->
			if (acc.isEmpty()) element.toString() else "$acc, $element"
		}.let { "[$it]" }
}
