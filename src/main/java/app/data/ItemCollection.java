/*
 * Holds ValueToken items in insertion order in a Vector and exposes them as an ItemChain; getNext
 * returns a new collection holding the same tokens, not a following element.
 */
package app.data;

import java.util.Vector;

import app.core.ItemChain;
import app.core.ValueToken;

public final class ItemCollection implements ItemChain
{
	public final Vector<ValueToken> items;

	public ItemCollection()
	{
		this.items = new Vector<ValueToken>();
	}

	@Override
	public Vector getItems()
	{
		return this.items;
	}

	@Override
	public ItemChain getNext()
	{
		final ItemCollection stackCollection = new ItemCollection();

		// The copy is shallow: both collections share the token objects, but later adds or clears
		// affect only one.
		for(int i = 0; i < this.items.size(); i++)
			stackCollection.add(this.items.get(i));

		return stackCollection;
	}

	public void clear()
	{
		this.items.removeAllElements();
	}

	public void add(final ValueToken object)
	{
		this.items.addElement(object);
	}

	@Override
	public int getCount()
	{
		return this.items.size();
	}
}
