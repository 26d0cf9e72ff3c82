package utils;

/**
 * A class for abstracting string padding out of applications.
 * 
 * 
 * @category Utilities
 * 
 */
public class Padder {
	static public String left(String string, int width){
		// Strings already at or beyond the width come back unchanged, never truncated.
		String temp=""+string;
		// Returns a string padded on the right with spaces.
		for(int i=temp.length(); i < width; i++)
			temp+=" ";
		return temp;
	}
	
	/**
	 * This is the right-aligning counterpart of left.
	 */
	static public String right(String string, int width){
		String temp=""+string;
		String spacePad="";
		// Returns a string padded on the left with spaces.
		for(int i=temp.length(); i < width; i++)
			spacePad+=" ";
		return spacePad+temp;
	}
}
