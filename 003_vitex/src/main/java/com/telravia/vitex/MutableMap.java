package com.telravia.vitex;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ForwardingMap;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/** A {@link Map} whose {@code clear(), put(), putAll(), remove()} methods, as well as the
 * {@link MutableSet} and {@link MutableCollection} returned by {@code keySet()} and
 * {@code values()}, execute a {@link Runnable} after a successful modification. */
public class MutableMap<K, V> extends ForwardingMap<K, V>{
	/**
	 * Every call not overridden below is forwarded unchanged to this map.
	 */
	private final Map<K, V> delegate;
	private final Runnable afterChange;
	
	public MutableMap(final Map<K, V> delegate, final Runnable afterChange){
		checkNotNull(delegate, "delegate may not be null");
		checkNotNull(afterChange, "afterChange may not be null");
		
		this.delegate = delegate;
		this.afterChange = afterChange;
	}

	@Override
	protected Map<K, V> delegate(){
		return delegate;
	}

	@Override
	public void clear(){
		super.clear();
		afterChange.run();
	}

	@Override
	public Set<K> keySet(){
		// The key-set and values views are wrapped with the same callback, so removals through
		// them are reported too.
		return new MutableSet<>(super.keySet(), afterChange);
	}

	@Override
	public Collection<V> values(){
		return new MutableCollection<>(super.values(), afterChange);
	}

	@Override
	public V put(final K key, final V value){
		// put runs the callback even when it replaces an equal value; the previous value, or null,
		// is still returned.
		final V result = super.put(key, value);
		afterChange.run();
		return result;
	}

	@Override
	public void putAll(final Map<? extends K, ? extends V> map){
		super.putAll(map);
		afterChange.run();
	}

	@Override
	public V remove(final Object object){
		// The callback runs even when the key was absent and null is returned.
		final V result = super.remove(object);
		afterChange.run();
		return result;
	}
}
