package units;

import java.util.Comparator;

/**
 * Orders integers ascending by value.
 */
public class IntegerComparator implements Comparator<Integer>
{
	public int compare(Integer i1,Integer i2)
	{
		return i1.compareTo(i2);
	}
}
