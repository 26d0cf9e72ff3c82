/*
 * Holds a version label and a release date as public static strings.
 */
package gui;

public class Version
{
	public static String
		number = "v1.3.1",
		date = "02 September 2009";
}
