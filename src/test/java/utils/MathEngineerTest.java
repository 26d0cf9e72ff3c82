/*
 * Checks MathEngineer's text formatting in engineering and scientific notation, with a unit suffix
 * appended, and its rounding to significant digits.
 */
package utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathEngineerTest
{
	@Test
	public void formatsInEngineeringAndScientificNotationAndRounds()
	{
		// Engineering exponents are multiples of three, rounded down for fractions; short results are padded.
		assertEquals("+4.57 E+3V", MathEngineer.format("eng", 4567, 3, "V"));
		assertEquals("+45.3 E-3 A", MathEngineer.format("Engineering", 0.0453, 3, " A"));
		assertEquals("+2.000 E+3", MathEngineer.format("eng", 2000, 4, ""));
		assertEquals("-4.5 E-2s", MathEngineer.format("SCI", -0.0453, 2, "s"));
		assertEquals("+1.23 E+5", MathEngineer.format("sci", 123456, 3, ""));

		// round keeps the given number of significant digits: 4567 to 2 digits gives 4600, and
		// −0.0453 to 1 digit gives −0.05.
		assertEquals(4600, MathEngineer.round(4567, 2), 1e-9);
		assertEquals(-0.05, MathEngineer.round(-0.0453, 1), 1e-12);
		assertEquals(0, MathEngineer.round(0, 3), 0);
	}
}
