/*
 * A first-in, first-out list of objects backed by a Vector, with requeue to put an item back at
 * the front. dequeue checks and then removes in two steps, so shared use needs outside
 * synchronization.
 */
package com.qualevik.identityx.api.util;

import java.util.Vector;

/**
 * 
 *
 * @hide
 */
public class Queue
{
	private Vector elements = new Vector();

	//
	// Public methods
	//

	public void clear()
	{
		elements.removeAllElements();
	}

	public Object dequeue()
	{
		// An empty queue returns null, which cannot be told apart from a null element that was
		// queued.
		Object result = null;

		if (isEmpty() == false)
		{
			result = elements.firstElement();
			elements.removeElementAt(0);
		}

		return result;
	}

	public void enqueue(Object obj)
	{
		elements.addElement(obj);
	}

	public boolean isEmpty()
	{
		return elements.size() == 0;
	}

	public void requeue(Object obj)
	{
		// The object becomes the next one that dequeue returns.
		elements.insertElementAt(obj, 0);
	}

	public int size()
	{
		return this.elements.size();
	}

}
