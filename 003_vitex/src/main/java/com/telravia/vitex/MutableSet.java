/*
 * Wraps a Set so every mutating call is forwarded to the wrapped set and then runs one shared
 * Runnable. The iterator is wrapped in MutableIterator, so removals made while iterating are
 * reported as well. Reads and toArray pass straight through.
 */
package com.telravia.vitex;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ForwardingSet;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/** A {@link Set} whose {@code add(), addAll(), clear(), remove(), removeAll(), retainAll()}
 * methods as well as {@code Iterator<E> iterator()} returning {@link MutableIterator}
 * methods execute a {@link Runnable} after a successful modification. */
public class MutableSet<E> extends ForwardingSet<E>{
	private final Set<E> delegate;
	private final Runnable afterChange;

	public MutableSet(final Set<E> delegate, final Runnable afterChange){
		checkNotNull(delegate, "delegate may not be null");
		checkNotNull(afterChange, "afterChange may not be null");
		
		this.delegate = delegate;
		this.afterChange = afterChange;
	}

	@Override
	protected Set<E> delegate(){
		return delegate;
	}
	
	@Override
	public boolean add(final E element){
		// Adding an element that is already present returns false but still runs the Runnable,
		// because it runs after any normal return of the wrapped call.
		final boolean result = super.add(element);
		afterChange.run();
		return result;
	}
	
	@Override
	public boolean addAll(final Collection<? extends E> collection){
		final boolean result = super.addAll(collection);
		afterChange.run();
		return result;
	}
	
	@Override
	public void clear(){
		super.clear();
		afterChange.run();
	}
	
	@Override
	public Iterator<E> iterator(){
		return new MutableIterator<>(super.iterator(), afterChange);
	}
	
	@Override
	public boolean remove(final Object object){
		final boolean result = super.remove(object);
		afterChange.run();
		return result;
	}
	
	@Override
	public boolean removeAll(final Collection<?> collection){
		final boolean result = super.removeAll(collection);
		afterChange.run();
		return result;
	}
	
	@Override
	public boolean retainAll(final Collection<?> collection){
		// The Runnable runs once per call, whether the wrapped set removed many elements, one, or
		// none; an exception from the wrapped set skips it.
		final boolean result = super.retainAll(collection);
		afterChange.run();
		return result;
	}
	
	@Override
	public Object[] toArray(){
		return super.toArray();
	}
	
	@Override
	public <T> T[] toArray(final T[] array){
		return super.toArray(array);
	}
}
