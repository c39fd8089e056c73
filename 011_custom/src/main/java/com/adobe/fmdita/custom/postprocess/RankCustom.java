package com.adobe.fmdita.custom.postprocess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps a list of values sorted by the given order and hands them out from the front.
 *
 * @param <T> the type of the values
 */
public class RankCustom<T> {
    LinkedList<T> values;
    Comparator<T> itemOrder;

    /**
     * Sorts the given list in place and keeps that same list, so take() also removes values from
     * the caller's list.
     */
    public RankCustom(LinkedList<T> values , Comparator<T> itemOrder) {
            this.values = values;
            this.itemOrder = itemOrder;
            Collections.sort(values, itemOrder);
    }

    /**
     * Removes the first <code>n</code> values from the list and returns them.
     *
     * @param n The number of values to take.
     * @return An iterator over the removed values, in sorted order.
     */
    public Iterator<T> take(int n) {
    	// n greater than size() makes removeFirst throw NoSuchElementException; n of zero or less
    	// returns an empty iterator.
    	List<T> newvalues = new ArrayList<T>();
    	while(n > 0){
    		newvalues.add(values.removeFirst());
    		n--;
    	}
    	
    	return newvalues.iterator();
    }
    
    /**
     * Returns the size of list
     *
     * @return The size of list.
     */
    public int size() {
    	return values.size();
    }

}
