package units;

import java.awt.Point;
import java.util.Comparator;

/**
 * Orders points row by row, as DeviceComparator orders positions: y first, then x. Point lists
 * sorted with it can be searched with Lists.search.
 */
public class PointComparator implements Comparator<Point>
{
	public int compare(Point p1,Point p2)
	{
		if (p1.y < p2.y)
		{
			return -1;
		}
		else if (p1.y > p2.y)
		{
			return 1;
		}
		else if (p1.x < p2.x)
		{
			return -1;
		}
		else if (p1.x > p2.x)
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}
}
