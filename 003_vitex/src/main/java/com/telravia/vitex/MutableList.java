/*
 * Wraps a List so each change made through it, through its iterators or through its sub-list views
 * is forwarded to the wrapped list and then reported by running one shared Runnable. Positional
 * and bulk operations each run the Runnable once per call. Reads and toArray pass through without
 * running it.
 */
package com.telravia.vitex;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ForwardingList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/** A {@link List} whose {@code add(), addAll(), clear(), remove(), removeAll(), retainAll(), set()}
 * methods as well as {@code Iterator<E> iterator(), ListIterator<E> listIterator(),
 * ListIterator<E> listIterator(int index)} and {@code List<E> subList(int fromIndex, int toIndex)}
 * methods returning {@link MutableIterator}, {@link MutableListIterator} and {@link MutableList} 
 * respectively, execute a {@link Runnable} after a successful modification. */
public class MutableList<E> extends ForwardingList<E>{
	private final List<E> delegate;
	private final Runnable afterChange;
	
	public MutableList(final List<E> delegate, final Runnable afterChange){
		checkNotNull(delegate, "delegate may not be null");
		checkNotNull(afterChange, "afterChange may not be null");
		
		this.delegate = delegate;
		this.afterChange = afterChange;
	}

	@Override
	protected List<E> delegate(){
		return delegate;
	}

	@Override
	public boolean add(final E element){
		final boolean result = super.add(element);
		afterChange.run();
		return result;
	}
	
	@Override
	public void add(final int index, final E element){
		// An out-of-range index throws from the wrapped list, and then the Runnable is skipped.
		super.add(index, element);
		afterChange.run();
	}

	@Override
	public boolean addAll(final Collection<? extends E> collection){
		final boolean result = super.addAll(collection);
		afterChange.run();
		return result;
	}
	
	@Override
	public boolean addAll(final int index, final Collection<? extends E> elements){
		// One forwarded call inserts the whole collection at index, so the Runnable runs once
		// however many elements move. It also runs when the collection is empty and the result is
		// false.
		final boolean result = super.addAll(index, elements);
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
	public ListIterator<E> listIterator(){
		// List iterators are wrapped so that add, set and remove through them also run the
		// Runnable.
		return new MutableListIterator<>(super.listIterator(), afterChange);
	}
	
	@Override
	public ListIterator<E> listIterator(final int index){
		return new MutableListIterator<>(super.listIterator(index), afterChange);
	}

	@Override
	public boolean remove(final Object object){
		final boolean result = super.remove(object);
		afterChange.run();
		return result;
	}
	
	@Override
	public E remove(final int index){
		final E result = super.remove(index);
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
	public E set(final int index, final E element){
		// The Runnable runs even when the new element equals the one it replaces.
		final E result = super.set(index, element);
		afterChange.run();
		return result;
	}
	
	@Override
	public List<E> subList(final int fromIndex, final int toIndex){
		// The sub-list is a view over the delegate, and wrapping it with the same Runnable means
		// edits through the view, such as subList(1, 3).clear(), are reported like edits on the
		// whole list.
		return new MutableList<>(super.subList(fromIndex, toIndex), afterChange);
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
