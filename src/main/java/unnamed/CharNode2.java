/*
 * Chains single characters into a linked list and tests whether the chain from a given node spells
 * a prefix. The head and node count are static, shared by every node, and cleared by reset or
 * staticSuperCleaningRoutine.
 */
package unnamed;

import calrarel.CalraRel;

public final class CharNode2
{

	public char ch;
	public int pos;
	public CharNode2 next;
	private static CharNode2 first;
	private static int size = 0;

	static
	{
		CalraRel.classLoaded("u");
	}

	public CharNode2(char c, int pos)
	{
		this.ch = c;
		this.pos = pos;
	}

	public final void link(CharNode2 nextNode)
	{
		this.next = nextNode;
		// The first link after a reset makes this node the head and counts it along with its
		// successor, so size ends one above the number of link calls.
		if (size == 0)
		{
			first = this;
			++size;
		}
		++size;
	}

	// Returns the node matching the last character of the prefix, or null if the chain does not match
	public static CharNode2 matchPrefix(CharNode2 startNode, String prefix)
	{
		int len = prefix.length();
		// Uses the shared count, not the length of the chain from startNode. Example: chain a-b-c
		// with prefix "ab" returns node b.
		if (size < len)
		{
			return null;
		}
		CharNode2 current = startNode;
		boolean matches = true;
		int index = 0;

		do
		{
			if (current == null)
			{
				break;
			}

			if (matches && current.ch != prefix.charAt(index++))
			{
				matches = false;
			}

			if (index >= len)
			{
				break;
			}

			current = current.next;
		}
		while (true);

		return matches == true ? current : null;
	}

	public static CharNode2 getFirst()
	{
		return first;
	}

	public static void reset()
	{
		first = null;
		size = 0;
	}

	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("u");
	}

	public static void staticSuperCleaningRoutine()
	{
		first = null;
		size = 0;
	}
}
