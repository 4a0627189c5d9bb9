/*
 * Wraps any Collection so each mutating call is forwarded to the wrapped collection and then
 * followed by one run of a shared Runnable, letting an owner react to changes. Reads pass straight
 * through Guava's forwarding base. The iterator is wrapped in MutableIterator with the same
 * Runnable, so removals made while iterating are reported too.
 */
package com.telravia.vitex;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ForwardingCollection;

import java.util.Collection;
import java.util.Iterator;

/** A {@link Collection} whose {@code add(), addAll(), clear(), remove(), removeAll(), retainAll()}
 * methods as well as {@code Iterator<E> iterator()} returning {@link MutableIterator}
 * methods execute a {@link Runnable} after a successful modification. */
public class MutableCollection<E> extends ForwardingCollection<E>{
	private final Collection<E> delegate;
	private final Runnable afterChange;
	
	public MutableCollection(final Collection<E> delegate, final Runnable afterChange){
		checkNotNull(delegate, "delegate may not be null");
		checkNotNull(afterChange, "afterChange may not be null");
		
		this.delegate = delegate;
		this.afterChange = afterChange;
	}

	@Override
	protected Collection<E> delegate(){
		return delegate;
	}

	@Override
	public boolean add(final E element){
		// The Runnable runs once per call whenever the wrapped call returns normally, even when it
		// returns false because nothing changed. If the wrapped call throws, the Runnable is
		// skipped.
		final boolean result = super.add(element);
		afterChange.run();
		return result;
	}
	
	@Override
	public boolean addAll(final Collection<? extends E> collection){
		// The bulk call is forwarded as a single delegate call, so the Runnable runs once for the
		// whole collection, not once per element.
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
