/*
 * Holds one schematic element (a type character, optional group, name and image, grid positions,
 * connection points and raw parameter strings) and turns it to and from a tab-separated text line.
 * The String constructor splits a line on tabs and hands each KEY=value token to a private
 * extractor that throws on a malformed value; toString writes the same keys back, and
 * toReducedString writes only type, points and parameter contents. Parameters are stored whole as
 * strings like R="10k" or R=*"10k", and the static helpers split them into name, content and a
 * locked flag. Point getters and setters copy Point objects, so stored points are not shared with
 * callers.
 */
package units;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public class Device
{
	// Diverse Konstanten...

	public final static char TYPE_GROUND = '.';
	public final static char TYPE_PROBE = '^';
	public final static char TYPE_SETTINGS = '!';
	public final static char TYPE_WIRE = '_';

	// Private Membervariable...

	private Character type = null;
	private String group = null;
	private String name = null;
	private String image = null;
	/**
	 * Grid cell coordinates, not pixels; ClientImage multiplies them by its grid step when
	 * drawing, and its wire drawing joins consecutive entries in this order.
	 */
	private List<Point> positions = new ArrayList<Point>(0);
	private List<Point> connections = new ArrayList<Point>(0);
	private List<String> parameters = new ArrayList<String>(0);

	public Device()
	{
	}

	public Device(Character type,String group,String name,String image)
	{
		this.type = type;
		this.group = group;
		this.name = name;
		this.image = image;
	}

	/**
	 * Copies the elements of the given lists into this device's own lists, so a null list simply
	 * leaves that list empty.
	 */
	public Device(Character type,String group,String name,String image,List<Point> connection,List<Point> position,List<String> parameter)
	{
		this.type = type;
		this.group = group;
		this.name = name;
		this.image = image;
		if (connection != null)
		{
			this.connections.addAll(connection);
		}
		if (position != null)
		{
			this.positions.addAll(position);
		}
		if (parameter != null)
		{
			this.parameters.addAll(parameter);
		}
	}

	/**
	 * Throws whatever the extractors throw, so one bad TYPE, GROUP, NAME, IMAGE, CONNECTION or
	 * POSITION token aborts the whole parse.
	 */
	public Device(String DeviceDescription) throws Exception
	{
		int tokenCount = 0;
		String token = null;
		StringTokenizer st = new StringTokenizer(DeviceDescription,"\t");

		/* Parst den String und fügt die gefundenen Informationen den entsprechenden Membervaribalen der Klasse zu. */

		tokenCount = st.countTokens();
		for (int i = 0;i < tokenCount;i++)
		{
			token = st.nextToken();
			// Keys are matched case-insensitively as prefixes, so Type="_" and TYPE="_" both set
			// the type; a repeated key overwrites the earlier value.
			if (token.toUpperCase().startsWith("TYPE="))
			{
				this.type = getContentCharacter(token);
			}
			else if (token.toUpperCase().startsWith("GROUP="))
			{
				group = getContentString(token);
			}
			else if (token.toUpperCase().startsWith("NAME="))
			{
				name = getContentString(token);
			}
			else if (token.toUpperCase().startsWith("IMAGE="))
			{
				image = getContentString(token);
			}
			else if (token.toUpperCase().startsWith("CONNECTION="))
			{
				this.connections = getContentPoints(token);
			}
			else if (token.toUpperCase().startsWith("POSITION="))
			{
				this.positions = getContentPoints(token);
			}
			else
			{
				// Any other non-empty token is treated as a parameter and still has to pass the
				// quote checks in addParameter, otherwise it is dropped.
				if (token.length() > 0)
				{
					addParameter(token);
				}
			}
		}
	}

	/**
	 * Returns the text between the first and last double quote, so Text="say "hi"" yields say
	 * "hi"; a string with no such pair, a quote at position 0, or nothing between the quotes
	 * yields an empty string.
	 */
	public static String getParameterContent(String parameter)
	{
		/* Sucht nach zwei \" und trennt den String dann ab. Es kann durchaus sein, das im Text weitere Anführungszeichen vorkommen. Das Gefundene wird
		   solange ignoriert, bis der letzte (!) Eintrag gefunden ist. */

		String content = "";
		int index1 = parameter.indexOf("\"");
		int index2 = parameter.lastIndexOf("\"");

		if (index1 > 0 && index2 > 0 && index2 > (index1+1))
		{
			content = parameter.substring(index1+1,index2);
		}
		return content;
	}

	/**
	 * A string without '=' makes substring fail with StringIndexOutOfBoundsException.
	 */
	public static String getParameterName(String parameter)
	{
		/* Isoliert nur den Namen des Parameters und gibt den String (nur) ohne Gleichheitszeichen zurück. */

		return parameter.substring(0,parameter.indexOf('='));
	}

	/**
	 * Compares where "=*" and "=" first occur: for R=*"1" both are 1, so it is locked; for R="1=*"
	 * they are 4 and 1, so it is not.
	 */
	public static boolean isParameterLocked(String parameter)
	{
		/* Erkennt, ob der Parameter verriegelt ist. Dies ist der Fall, wenn sich hinter dem ersten Gleichheitszeichen ein Sternchen befindet. */

		if (parameter.indexOf("=*") == parameter.indexOf("="))
		{
			return true;
		}
		return false;
	}

	public void addConnection(int x,int y)
	{
		this.connections.add(new Point(x,y));
	}

	/**
	 * Only strings with an '=', a quote after position 0 and a later second quote are stored;
	 * anything else is dropped without notice.
	 */
	public void addParameter(String parameter)
	{
		int index1,index2;

		if (parameter != null && parameter != "")
		{
			index1 = parameter.indexOf("\"");
			if (index1 > 0 && parameter.indexOf('=') >= 0)
			{
				index2 = parameter.lastIndexOf("\"");
				if (index2 > index1)
				{
					this.parameters.add(parameter);
				}
			}
		}
	}

	public void addPosition(int x,int y)
	{
		this.positions.add(new Point(x,y));
	}

	/**
	 * Builds fresh Point objects for every position and connection, and re-adds parameters through
	 * addParameter, so the copy shares no list with this device.
	 */
	public Device clone()
	{
		Device copy = new Device(this.type,this.group,this.name,this.image);

		for (int i = 0;i < this.positions.size();i++)
		{
			copy.addPosition((int)this.positions.get(i).getX(),(int)this.positions.get(i).getY());
		}
		for (int i = 0;i < this.connections.size();i++)
		{
			copy.addConnection((int)this.connections.get(i).getX(),(int)this.connections.get(i).getY());
		}
		for (int i = 0;i < this.parameters.size();i++)
		{
			copy.addParameter(this.parameters.get(i));
		}
		return copy;
	}

	/**
	 * Returns a new Point, so changing the result leaves the stored connection untouched; an index
	 * out of range throws from the list.
	 */
	public Point getConnection(int index)
	{
		return new Point(connections.get(index));
	}

	public int getConnectionCount()
	{
		return connections.size();
	}

	/**
	 * Only the ground type yields a device, carrying a single default parameter; every other type
	 * gives null.
	 */
	public Device getDefaultDevice(Character type)
	{
		Device device = null;

		if (type == TYPE_GROUND)
		{
			device = new Device(TYPE_GROUND,null,null,null,null,null,Arrays.asList("Ground=\"default\""));
		}
		return device;
	}

	public String getGroup()
	{
		return group;
	}

	public String getImage()
	{
		return image;
	}

	public String getName()
	{
		return name;
	}

	public String getParameter(int index)
	{
		return parameters.get(index);
	}

	/**
	 * Compares names ignoring case and returns the quoted content of the first match, or null when
	 * no parameter has that name.
	 */
	public String getParameter(String assignment)
	{
		String parameterString = null;

		for (int i = 0;i < parameters.size();i++)
		{
			parameterString = this.parameters.get(i);
			if (getParameterName(parameterString).equalsIgnoreCase(assignment))
			{
				return getParameterContent(parameterString);
			}
		}
		return null;
	}

	public int getParameterCount()
	{
		return parameters.size();
	}

	public Point getPosition(int index)
	{
		return new Point(positions.get(index));
	}

	public int getPositionCount()
	{
		return positions.size();
	}

	public Character getType()
	{
		return type;
	}

	public void removeConnection(int index)
	{
		connections.remove(index);
	}

	public void removeParameter(int index)
	{
		parameters.remove(index);
	}

	public void removePosition(int index)
	{
		positions.remove(index);
	}

	public void setConnection(int index,int x,int y)
	{
		connections.set(index,new Point(x,y));
	}

	public void setConnection(int index,Point connection)
	{
		connections.set(index,new Point(connection));
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show up in this device; null
	 * resets to an empty list.
	 */
	public void setConnection(List<Point> connection)
	{
		if (connection == null)
		{
			connections = new ArrayList<Point>(0);
		}
		else
		{
			connections = connection;
		}
	}

	public void setGroup(String group)
	{
		this.group = group;
	}

	public void setImage(String image)
	{
		this.image = image;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setParameter(int index,String parameterString)
	{
		parameters.set(index,parameterString);
	}

	/**
	 * Rebuilds the string from name, "=" or "=*", and the quoted content, so R=*"10" stays locked
	 * and replaces the first parameter named R in any case, else it is appended.
	 */
	public void setParameter(String parameterString)
	{
		boolean found = false;
		int index = 0;
		int size = parameters.size();
		String name = getParameterName(parameterString);
		String content = getParameterContent(parameterString);
		String assignment = "=";

		/* Sucht nach dem Parameter im Device. Ist er vorhanden, wird er durch den Neuen ersetzt, ist er nicht vorhanden, wird der Neue hinten
		   angehaengt. */

		if (isParameterLocked(parameterString))
		{
			assignment += "*";
		}
		// Stops at the first name match, so only one entry is replaced even if several share the
		// name.
		while (!found && index < size)
		{
			if (getParameterName(parameters.get(index)).equalsIgnoreCase(name))
			{
				found = true;
			}
			else
			{
				index++;
			}
		}
		if (found)
		{
			setParameter(index,name+assignment+"\""+content+"\"");
		}
		else
		{
			addParameter(name+assignment+"\""+content+"\"");
		}
	}

	public void setPosition(int index,int x,int y)
	{
		positions.set(index,new Point(x,y));
	}

	public void setPosition(int index,Point position)
	{
		positions.set(index,new Point(position));
	}

	public void setPosition(List<Point> position)
	{
		if (position == null)
		{
			positions = new ArrayList<Point>(0);
		}
		else
		{
			positions = position;
		}
	}

	public void setType(Character type)
	{
		this.type = type;
	}

	/**
	 * Example: type R, position (3,4) and parameters A="1k" and B="5" give Type="R", then
	 * Position={3,4}, then Parameters="1k 5", joined by tabs.
	 */
	public String toReducedString()
	{
		/* Brauchbar für die Berechnung, weil es nur die zur Berechnung nötigen Felder im String als Text ausgibt. */

		Point point = null;
		String DeviceString = "Type=\""+type+"\"";

		if (positions.size() > 0)
		{
			DeviceString += "\tPosition={";
			point = this.getPosition(0);
			DeviceString += (int)point.getX()+","+(int)point.getY();
			for (int i = 1;i < this.getPositionCount();i++)
			{
				point = this.getPosition(i);
				DeviceString += ";"+(int)point.getX()+","+(int)point.getY();
			}
			DeviceString += "}";
		}
		if (connections.size() > 0)
		{
			DeviceString += "\tConnection={";
			point = this.getConnection(0);
			DeviceString += (int)point.getX()+","+(int)point.getY();
			for (int i = 1;i < this.getConnectionCount();i++)
			{
				point = this.getConnection(i);
				DeviceString += ";"+(int)point.getX()+","+(int)point.getY();
			}
			DeviceString += "}";
		}
		if (parameters.size() > 0)
		{
			DeviceString += "\tParameters=\"";
			DeviceString += getParameterContent(parameters.get(0));
			for (int i = 1;i < parameters.size();i++)
			{
				// Skips the separating space when the text already ends in a space, so contents
				// ending in a blank are not followed by a double space.
				if (DeviceString.endsWith(" "))
				{
					DeviceString += getParameterContent(parameters.get(i));
				}
				else
				{
					DeviceString += " "+getParameterContent(parameters.get(i));
				}
			}
			DeviceString += "\"";
		}
		return DeviceString;
	}

	/**
	 * Writes the tab-separated KEY=value form that the String constructor parses, leaving out null
	 * text fields and empty point lists; parameters are written unchanged, lock marker included.
	 */
	public String toString()
	{
		/* Bildet die Werte der Member-Variablen auf einen String ab. */

		Point point = null;
		String DeviceString = "Type=\""+type+"\"";

		if (group != null)
		{
			DeviceString += "\tGroup=\""+group+"\"";
		}
		if (name != null)
		{
			DeviceString += "\tName=\""+name+"\"";
		}
		if (image != null)
		{
			DeviceString += "\tImage=\""+this.getImage()+"\"";
		}
		if (positions.size() > 0)
		{
			DeviceString += "\tPosition={";
			point = this.getPosition(0);
			DeviceString += (int)point.getX()+","+(int)point.getY();
			for (int i = 1;i < this.getPositionCount();i++)
			{
				point = this.getPosition(i);
				DeviceString += ";"+(int)point.getX()+","+(int)point.getY();
			}
			DeviceString += "}";
		}
		if (connections.size() > 0)
		{
			DeviceString += "\tConnection={";
			point = this.getConnection(0);
			DeviceString += (int)point.getX()+","+(int)point.getY();
			for (int i = 1;i < this.getConnectionCount();i++)
			{
				point = this.getConnection(i);
				DeviceString += ";"+(int)point.getX()+","+(int)point.getY();
			}
			DeviceString += "}";
		}
		for (int i = 0;i < parameters.size();i++)
		{
			DeviceString += "\t"+this.getParameter(i);
		}
		return DeviceString;
	}

	/* Private Methoden. Diese sind nur für den internen Gebrauch gedacht. */

	private Character getContentCharacter(String assignment) throws Exception
	{
		/* Extrahiert aus einem String, der eine gültige Device-Stringzuweisung enthält einen Character, eingeschlossen in doppelte Anführungszeichen. */

		int start = 0;
		int end = 0;

		start = assignment.indexOf('\"');
		end = assignment.lastIndexOf('\"');
		// Fails when there is no quote, or only one, since then the first and last quote positions
		// coincide.
		if (start == -1 || end == start)
		{
			throw new Exception("Failed to parse character from: "+assignment+" (no \" pair found).");
		}
		// Requires exactly one character between the quotes: Type="." passes, while Type="" and
		// Type="ab" throw.
		if ((start+1 == end) || ((start+2) < end))
		{
			throw new Exception("Failed to parse character from: "+assignment+" (content does not have single character).");
		}
		return assignment.charAt(start+1);
	}

	/**
	 * Reads text such as Position={3,4;5,6} into the points (3,4) and (5,6), taking everything
	 * between the first '{' and the last '}'.
	 */
	private List<Point> getContentPoints(String assignment) throws Exception
	{
		/* Extrahiert aus einem String, der eine gültige Device-Stringzuweisung enthält eine Liste von Punkten. Wirft bei Misserfolg eine Exception. */

		int start = 0;
		int end = 0;
		int separator = 0;
		int pointCount = 0;
		String content = null;
		String pointString = null;
		StringTokenizer st = null;
		List<Point> list = new ArrayList<Point>(0);

		start = assignment.indexOf('{');
		end = assignment.lastIndexOf('}');
		if (start == -1 || end == -1)
		{
			throw new Exception("Failed to parse point(s) from: "+assignment+" (no {} pair found).");
		}
		// Empty braces, as in Position={}, are valid and give an empty list.
		if ((start+1) == end)
		{
			return list;
		}
		content = assignment.substring(start+1,end);
		st = new StringTokenizer(content,";");
		pointCount = st.countTokens();
		for (int pointLoop = 0;pointLoop < pointCount;)
		{
			pointString = st.nextToken();
			separator = pointString.indexOf(',');
			if (separator == -1)
			{
				throw new Exception("Failed to parse point(s) from: "+assignment+" (invalid separator(s)).");
			}
			try
			{
				// Integer.valueOf rejects surrounding spaces, so 3, 4 fails here and is reported
				// as an invalid number format.
				list.add(new Point(Integer.valueOf(pointString.substring(0,separator)).intValue(),Integer.valueOf(pointString.substring(separator+1)).intValue()));
			}
			catch (Exception exception)
			{
				throw new Exception("Failed to parse point(s) from: "+assignment+" (invalid number format).");
			}
			pointLoop++;
		}
		return list;
	}

	/**
	 * Unlike parameters, these fields must have non-empty quoted content, so Name="" throws rather
	 * than storing an empty name.
	 */
	private String getContentString(String assignment) throws Exception
	{
		/* Extrahiert aus einem String, der eine gültige Device-Stringzuweisung enthält, den in Anführungszeichen stehenden, nicht leeren String. */

		int start = 0;
		int end = 0;

		start = assignment.indexOf('\"');
		end = assignment.lastIndexOf('\"');
		if (start == -1 || end == start)
		{
			throw new Exception("Failed to parse string from: "+assignment+" (no \" pair found).");
		}
		if (end == (start+1))
		{
			throw new Exception("Faild to parse string from: "+assignment+" (content for cardinal fields must not be empty).");
		}
		return assignment.substring(start+1,end);
	}
}
