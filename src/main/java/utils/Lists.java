package utils;

import java.util.Comparator;
import java.util.List;

/**
 * A class to provide utility to lists. Uses cocktail sorting, and
 * binary and linear searching.
 * 
 * 
 * @category Utilities
*/

public class Lists {
	/** Ascending sort order. */
	static public final int ASCENDING=1;
	/** Descending sort order. */
	static public final int DESCENDING=-1;
	/**
     * Swap the two specified elements in the specified list.
     */
    private static <T> void listElementSwap(List<T> list, int i, int j) {
    // Only the two positions change; the list's size is never altered.
    final T temp = list.get(i);
    list.set(i, list.get(j));
    list.set(j, temp);
    }
    
    /**
     * Searches a List for the specified object using the binary search algorithm, adapting
     * it to the sort order provided (if appropriate).
     * <p>Algorithm runs in O(log<sub>2</sub> n) time.</p>
     * 
     * 
     * @param list the List to be searched
     * @param key the value to be searched for
     * @param sortOrder The sort methodology, {@code ASCENDING} or {@code DESCENDING}
     * @param c the comparator by which the list is ordered
     * @return index 0..n-1 if found, otherwise (-(insertion point) - 1); -1 if the sort order is invalid.
     * @see java.util.Collections#binarySearch(List, Object, Comparator)
     */
    public static <T> int search(List<T> list, T key, int sortOrder, Comparator<T> c) {
    	// Any sortOrder other than ASCENDING or DESCENDING reaches the else branch. The -1 it
    	// returns decodes the same way as a miss with insertion point 0.
    	if (sortOrder == ASCENDING)
    		return Lists.searchAscending(list, 0, list.size(), key, c);
    	else if (sortOrder == DESCENDING)
    		return Lists.searchDescending(list, 0, list.size(), key, c);
    	else {
    		System.err.println("Invalid sort direction specified.");
    		return -1; // Not found.
    	}
    }

	/**
     * Searches a List for the specified object using a linear search algorithm, using
     * the comparator provided to match the elements.
     * <p>Algorithm runs in O(n) time.</p>
     * 
     * 
     * @param list the List to be searched
     * @param key the value to be searched for
     * @param c the comparator by which the list is ordered
     * @return index 0..n-1 if found, -1 if not found.
     */
    public static <T> int searchUnsorted(List<T> list, T key, Comparator<T> c) {
    	return Lists.searchUnsorted(list, key, 0, c);
    }

	/**
     * Searches a List for the specified object using a linear search algorithm, using
     * the comparator provided to match the elements.
     * <p>Algorithm runs in O(n) time.</p>
     * 
     * @param list the List to be searched
     * @param key the value to be searched for
     * @param startingIndex where to start the search at.
     * @param c the comparator by which the list is ordered
     * @return index 0..n-1 if found, -1 if not found.
     */
    public static <T> int searchUnsorted(List<T> list, T key, int startingIndex, Comparator<T> c) {
    	// The comparator is only tested for equality here, so it need not define any ordering. The
    	// size is read once, so the list must not change length during the scan.
    	int listLength = list.size();
    	for (int i=startingIndex; i<listLength; i++)
    		if (c.compare(list.get(i), key)==0)
    			return i;
    	return -1; // Not found.
    }

    
    /**
     * Searches a range of an ascending order list for the specified object using 
     * the binary search algorithm.
     *
     * <p>Algorithm runs in O(log<sub>2</sub> n) time.</p>
     * 
     * @param list the List to be searched
     * @param fromIndex the index of the first element (inclusive) to be searched.
     * @param toIndex the index of the last element (exclusive) to be searched.
     * @param key the value to be searched for
     * @param c the comparator by which the list is ordered
     * @return index of the search key, if it is contained in the array;
     *	       otherwise, <tt>(-(<i>insertion point</i>) - 1)</tt>.  The <i>insertion
     *	       point</i> is defined as the point at which the key would be
     *	       inserted into the array: the index of the first
     *	       element greater than the key, or <tt>a.length</tt> if all
     *	       elements in the array are less than the specified key.  Note
     *	       that this guarantees that the return value will be &gt;= 0 if
     *	       and only if the key is found.
    */
    public static <T> int searchAscending(List<T> list, int fromIndex, int toIndex, T key, Comparator<T> c) {
	int low = fromIndex;
	int high = toIndex - 1;

	while (low <= high) {
		// If low + high passes Integer.MAX_VALUE the sum wraps negative, but the unsigned shift
		// still gives the true midpoint.
		int mid = (low + high) >>> 1;
		T midVal = list.get(mid);
		// The sign is read as "midVal relative to key": negative means midVal sorts before the
		// key.
		int cmp = c.compare(midVal, key);
		
		if (cmp < 0)
		    low = mid + 1;
		else if (cmp > 0)
		    high = mid - 1;
		else
		    return mid; // key found
	}
    // Here low is the insertion point. For [1,3,5] with key 4, low ends at 2 and the result is -3.
    return -(low + 1);  // key not found.
    }

    /**
     * Searches a range of an descending order list for the specified object using 
     * the binary search algorithm.
     *
     * <p>Algorithm runs in O(log<sub>2</sub> n) time.</p>
     * 
     * @param list the List to be searched
     * @param fromIndex the index of the first element (inclusive) to be searched.
     * @param toIndex the index of the last element (exclusive) to be searched.
     * @param key the value to be searched for
     * @param c the comparator by which the list is ordered
     * @return index of the search key, if it is contained in the array;
     *	       otherwise, <tt>(-(<i>insertion point</i>) - 1)</tt>.  The <i>insertion
     *	       point</i> is defined as the point at which the key would be
     *	       inserted into the array: the index of the first element less 
     *		   than the key, or <tt>a.length</tt> if all
     *	       elements in the array are greater than the specified key.  Note
     *	       that this guarantees that the return value will be &gt;= 0 if
     *	       and only if the key is found.
    */
    public static <T> int searchDescending(List<T> list, int fromIndex, int toIndex, T key, Comparator<T> c) {
	int low = fromIndex;
	int high = toIndex - 1;

	while (low <= high) {
		int mid = (low + high) >>> 1;
		T midVal = list.get(mid);
		int cmp = c.compare(midVal, key);
		
		// In a descending list, elements greater than the key lie before it, so the two branches
		// are swapped relative to searchAscending.
		if (cmp > 0)
		    low = mid + 1;
		else if (cmp < 0)
		    high = mid - 1;
		else
		    return mid; // key found
	}
    // For [5,3,1] with key 4, low ends at 1 and the result is -2.
    return -(low + 1);  // key not found.
    }    
    
    /**
     * Sorts the specified list of objects according to the order induced by the
     * specified comparator and the sort order provided. All elements in the list must be mutually comparable
     * using the specified comparator.
     * <p>Algorithm runs in O(n<sup>2</sup>) time, on average.</p>
     * 
     * 
     * @param list
     * @param sortOrder The sort methodology, {@code ASCENDING} or {@code DESCENDING}
     * @param c
     */
	public static <T> void sort(List<T> list, int sortOrder, Comparator<T> c) {
		if (sortOrder == ASCENDING)
			Lists.sortAscending(list, 0, list.size(), c);
		else if (sortOrder == DESCENDING)
			Lists.sortDescending(list, 0, list.size(), c);
		else {
			System.err.println("Invalid sort direction specified.");
		}
	}
	
	/**
	 * Performs a cocktail sort (bi-directional bubble sort) on the given list.
	 * <p>Sorts from list[fromIndex] to list[toIndex-1], sorting in an ascending order,
	 * from lowest rank to highest rank.</p>
	 * <p>Algorithm runs in O(n<sup>2</sup>) time.</p>
	 * 
	 * @param <T>
	 * @param list The list of objects to be sorted in place.
	 * @param fromIndex First index to be sorted.
	 * @param toIndex One past the last index to be sorted.
	 * @param c The comparator by which the list is to be sorted.
	 */
	public static <T> void sortAscending(List<T> list, int fromIndex, int toIndex, Comparator<T> c){
		// end is the last index, inclusive. An empty or one-element range fails start < end and is
		// left untouched.
		int start, end, n=toIndex; // Part of list to be sorted.
		int i, swapped;
		for (start = fromIndex, end = n-1; start < end;) {
			// If the forward pass makes no exchange, end becomes start and the outer loop stops.
			swapped = start; // Swapped isn't necessarily true
			for (i = start; i<end; ++i) {
				// Only strictly greater pairs are swapped, so equal elements keep their relative
				// order.
				if (c.compare(list.get(i), list.get(i+1) )>0) {
					listElementSwap(list, i, i+1); // Swap these two elements
					swapped = i+1; // Remember that they were out of order.
				}
			}
			// Every element past the last exchange is already in its final place.
			end = swapped; // Next time through, only go as far as the last exchange.
			// Now go in the opposite direction
			for (i= end; i> start; --i) {
				if (c.compare(list.get(i-1), list.get(i) )>0) {
					listElementSwap(list, i-1, i);
					swapped = i-1;
				}
			}
			// If the backward pass makes no exchange, swapped still equals end, so start meets end
			// and sorting stops.
			start = swapped; // Next time, we only have to consider up to
            					// the last change
		}
	}

	/**
	 * Performs a cocktail sort (bi-directional bubble sort) on the given list.
	 * <p>Sorts from list[fromIndex] to list[toIndex-1], sorting in a descending order,
	 * from highest rank to lowest rank.</p>
	 * <p>Algorithm runs in O(n<sup>2</sup>) time.</p>
	 * 
	 * @param <T>
	 * @param list The list of objects to be sorted in place.
	 * @param fromIndex First index to be sorted.
	 * @param toIndex One past the last index to be sorted.
	 * @param c The comparator by which the list is to be sorted.
	 */
	public static <T> void sortDescending(List<T> list, int fromIndex, int toIndex, Comparator<T> c){
		int start, end, n=toIndex; // Part of list to be sorted.
		// The descending sort runs the backward pass first, so swapped must hold a valid start
		// before that pass.
		int i, swapped = fromIndex; // Carries the last exchange position between passes.
		for (start = fromIndex, end = n-1; start < end;) {
			for (i= end; i> start; --i) {
				// Swapping only when the left element is strictly smaller moves larger elements
				// forward and keeps equal elements in their original order.
				if (c.compare(list.get(i-1), list.get(i) )<0) {
					listElementSwap(list, i-1, i);
					swapped = i-1;
				}
			}
			start = swapped; // Next time, we only have to consider up to
            // the last change
			swapped = start;
			// swapped was reset to start, so a forward pass with no exchanges sets end to start
			// and ends the loop.
			for (i = start; i<end; ++i) {
				if (c.compare(list.get(i), list.get(i+1) )<0) {
					listElementSwap(list, i, i+1); // Swap these two elements
					swapped = i+1; // Remember that they were out of order.
				}
			}
			end = swapped; // Next time through, only go as far as the last exchange.
			
		}
	}
	
	/**
	 * Attempts to add the given object to the list in a unique (non-repeatable) manner.
	 * <p>The search for the position runs in O(log<sub>2</sub> n) time.</p>
	 * 
	 * @param <T>
	 * @param list
	 * @param element
	 * @param sortOrder The sort methodology, {@code ASCENDING} or {@code DESCENDING}
	 * @param c
	 * @return Whether the element was added.
	 */
	public static <T> boolean addUnique(List<T> list, T element, int sortOrder, Comparator<T> c){
		// Search for the object's location
		int searchPtr=0;
		// The list must already be ordered by c in sortOrder, or the insertion point found here
		// does not keep it ordered.
		if (sortOrder == ASCENDING)
			searchPtr = Lists.searchAscending(list, 0, list.size(), element, c);
		else if (sortOrder == DESCENDING)
			searchPtr = Lists.searchDescending(list, 0, list.size(), element, c);
		else {
			System.err.println("Invalid sort direction specified.");
			return false;
		}
		// An element that compares equal to an existing one counts as a duplicate, even if it is a
		// different object.
		if (searchPtr >= 0)
			return false; // object already present in list.
		// Convert searchPtr from the encoded negative result to the insertion point.
		searchPtr = 0 - searchPtr - 1;
		// Inserting at the insertion point keeps the list sorted, so later calls can keep using
		// the binary search.
		list.add(searchPtr, element);
		return true;
	}	
	
}
