package utils;

/**
 * Provides utilities for engineering-based mathematical applications.
 * 
 * @category Utilities
 * 
 */
public class MathEngineer {
	/**
	 * Returns a string containing x rounded to sig significant figures, in scientific or engineering notation, with a trailing unit.
	 * @param type "sci" or any other string, "eng".
	 * @param number the floating-point number to be formatted
	 * @param figures number of figures
	 * @param unit any desired trailing units.
	 * @return
	 */
	static public String format(String type, double number, int figures, String unit){
		String answer = "";
		int power;
		// The type is matched case-insensitively by prefix; any string not starting with "sci"
		// uses engineering notation.
		if (type.toLowerCase().startsWith("sci")){
			// Scientific notation; the exponent is taken after rounding, so 9.96 at two figures gives 1.0 E+1.
			power=(int)Math.floor(Math.log10(Math.abs(round(number, figures))));
			// Number of figures accurate for number passed is (1 + (figures - power)).
			// Remove error-dependent sig figs.
			double rounded = Math.round(number * Math.pow(10, figures - power - 1)) / Math.pow(10, figures + power - power - 1);
			if (rounded >= 0)
				answer = "+" + rounded;
			else
				answer = "" + rounded;

			// Set up for final use: pad to the sign, the point and the figures.
			while (answer.length() <= figures + 1)
				answer+="0";
			// Add in scientific notation
			if (number!=0){
				if (power > 0){
					// Big number.
					answer+=" E+" + power;
				}
				else if (power<0){
					// Fraction
					answer+=" E" + power;
				}
			}
		}
		
		// Otherwise, use engineering notation.
		else{
			// power is the exponent of the leading digit after rounding: 4567 gives 3, 0.045 gives -2.
			power=(int)Math.floor(Math.log10(Math.abs(round(number, figures))));
			// Integer division truncates toward zero, so take the multiple of three first:
			int disp = 3*((int)(power/3.0));
			// Now this rounds to the next lower third power rather than toward 0 (i.e. -1 -> -3, not -1 -> 0).
			if (power<0){
				if ((power%3)!=0)
					disp-=3;
			}
			// Number of figures accurate for number passed is (1 + (figures - power)).
			// Remove error-dependent sig figs.
			double rounded = Math.round(number * Math.pow(10, figures - power - 1)) / Math.pow(10, figures + disp - power - 1);
			
			if (rounded >= 0)
				answer = "+" + rounded;
			else
				answer = "" + rounded;

			// Set up for final use: pad to the sign, the point and the figures.
			while (answer.length() <= figures + 1)
				answer+="0";

			// Add in scientific notation
			if (number!=0){
				// disp is always a multiple of three, so the exponent goes up in steps of
				// thousands.
				if (disp > 0){
					// Big number.
					answer+=" E+" + disp;
				}
				else if (disp<0){
					// Fraction
					answer+=" E" + disp;
				}
			}
		}
		return answer + unit; // Unit is appended directly, so include any separating space in it.
	}
	
	/**
	 * Rounds to a given number of figures.
	 * 
	 * @param value
	 * @param figures
	 * @return
	 */
	static public double round(double value, int figures){
		if(value==0){
			// Log functions choke on zeros.
			return 0;
		}
		else{
			int power=(int)Math.floor(Math.log10(Math.abs(value)));
			// Java does not provide a Math.round to arbitrary precision, so scale, round and scale back.
			double roundedValue = Math.round(value * Math.pow(10, figures - power - 1)) / Math.pow(10, figures - power - 1);
			return roundedValue;
		}
	
	}
}
