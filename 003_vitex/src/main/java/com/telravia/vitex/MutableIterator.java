/*
 * Wraps an iterator so that a removal through it runs the given Runnable after the wrapped remove
 * returns; next and hasNext pass through unchanged.
 */
package com.telravia.vitex;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ForwardingIterator;

import java.util.Iterator;

/** An {@link Iterator} whose {@code remove()} method executes a {@link Runnable} after
 * a successful removal. */
public class MutableIterator<T> extends ForwardingIterator<T>{
	private final Iterator<T> delegate;
	private final Runnable afterChange;
	
	public MutableIterator(final Iterator<T> delegate, final Runnable afterChange){
		checkNotNull(delegate, "delegate may not be null");
		checkNotNull(afterChange, "afterChange may not be null");
		
		this.delegate = delegate;
		this.afterChange = afterChange;
	}

	@Override
	protected Iterator<T> delegate(){
		return delegate;
	}

	@Override
	public void remove(){
		// If the wrapped remove throws, for example when next was not called first, the Runnable
		// does not run.
		super.remove();
		afterChange.run();
	}
}
