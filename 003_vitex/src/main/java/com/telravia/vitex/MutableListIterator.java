/*
 * Wraps a list iterator so that add, remove and set run the given Runnable once the wrapped call
 * returns normally; moving with next or previous and reading indexes do not run it.
 */
package com.telravia.vitex;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ForwardingListIterator;

import java.util.ListIterator;

/** A {@link ListIterator} whose {@code add(), remove() and set()} methods execute a
 * {@link Runnable} after a successful operation. */
public class MutableListIterator<T> extends ForwardingListIterator<T>{
	private final ListIterator<T> delegate;
	private final Runnable afterChange;
	
	public MutableListIterator(final ListIterator<T> delegate, final Runnable afterChange){
		checkNotNull(delegate, "delegate may not be null");
		checkNotNull(afterChange, "afterChange may not be null");
		
		this.delegate = delegate;
		this.afterChange = afterChange;
	}

	@Override
	protected ListIterator<T> delegate(){
		return delegate;
	}

	@Override
	public void add(final T element){
		super.add(element);
		afterChange.run();
	}

	@Override
	public void remove(){
		super.remove();
		afterChange.run();
	}

	@Override
	public void set(final T element){
		// set replaces the element last returned by next or previous, and the Runnable runs even
		// if the value is unchanged.
		super.set(element);
		afterChange.run();
	}
}
