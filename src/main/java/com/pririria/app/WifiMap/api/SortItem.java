/*
 * Pairs any item with a comparable key so a list of items can be sorted by that key.
 */
package com.pririria.app.WifiMap.api;

public class SortItem<V extends Comparable<V>, E> implements Comparable<SortItem<? extends Comparable<V>, E>> {

	private Comparable<V> mValue;
	private E mItem;
	
	public E getItem(){
		return mItem;
	}
	
	public Comparable<V> getValue(){
		return mValue;
	}
	
	public SortItem(Comparable<V> value, E item){
		mValue = value;
		mItem = item;
	}
	
	@Override
	public int compareTo(SortItem<? extends Comparable<V>, E> other) {
		// The raw cast lets the keys compare directly; keys of mismatched types fail with a
		// ClassCastException.
		return ((Comparable) this.mValue).compareTo(other.mValue);
	}

}
