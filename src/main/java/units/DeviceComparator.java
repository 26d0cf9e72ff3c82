/*
 * Orders devices by type character, treating a null type as character 0 so it sorts first, then by
 * their first position, comparing y before x. Devices that share a type are equal when either has
 * no positions. Example: two devices of one type at (5,2) and (1,3) sort with (5,2) first, since
 * its row is smaller.
 */
package units;

import java.awt.Point;
import java.util.Comparator;

public class DeviceComparator implements Comparator<Device>
{
	public int compare(Device p1,Device p2)
	{
		/* Dient dem Sortieren der Device-Beschreibungen nach Typ und anschliessend nach der ersten Position (erst y, dann x). */

		Character character1 = p1.getType();
		Character character2 = p2.getType();

		if (character1 == null)
		{
			character1 = 0x0000;
		}
		if (character2 == null)
		{
			character2 = 0x0000;
		}
		if (character1.charValue() < character2.charValue())
		{
			return -1;
		}
		else if (character1.charValue() > character2.charValue())
		{
			return 1;
		}
		else
		{
			if (p1.getPositionCount() > 0 && p2.getPositionCount() > 0)
			{
				Point pt1 = p1.getPosition(0);
				Point pt2 = p2.getPosition(0);
				if (pt1.getY() < pt2.getY())
				{
					return -1;
				}
				else if (pt1.getY() > pt2.getY())
				{
					return 1;
				}
				else
				{
					if (pt1.getX() < pt2.getX())
					{
						return -1;
					}
					else if (pt1.getX() > pt2.getX())
					{
						return 1;
					}
					else
					{
						return 0;
					}
				}
			}
			else
			{
				return 0;
			}
		}
	}
}
