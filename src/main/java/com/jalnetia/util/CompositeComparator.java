package com.jalnetia.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A CompositeComparator is a comparator that takes a list of comparators to apply in succession.  
 * If a comparator returns 0 the next comparator is applied. 
 *
 */
public class CompositeComparator<T> implements Comparator<T> {

    /**
     * Comparators are consulted in list order, and the first non-zero result decides.
     */
    private List<Comparator<T>> comparators;
    
    public CompositeComparator(List<Comparator<T>> comparators) {
        // The constructor copies the list, so later changes to the caller's list do not affect
        // ordering. setComparators keeps the given list without copying.
        this.comparators = new ArrayList<Comparator<T>>();
        for(Comparator<T> c : comparators) {
            this.comparators.add(c);
        }
    }

    public CompositeComparator(@SuppressWarnings("unchecked") Comparator<T>...comparators) {
        this(Arrays.asList(comparators));
    }
    
    public void setComparators(List<Comparator<T>> comparators) {
        if(comparators == null) {
            // A null list means no comparators, so compare returns 0 for every pair.
            this.comparators = new ArrayList<Comparator<T>>();
        } else {
            this.comparators = comparators;
        }
    }

    @Override
    public int compare(T object1, T object2) {
        
        int comp = 0;
        for(Comparator<T> c : comparators) {
             comp = c.compare(object1, object2);
             if(comp != 0) {
                 break;
             }
        }
        // 0 only when every comparator reports equality, or when there are none.
        return comp;
    }

}
