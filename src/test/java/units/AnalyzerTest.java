/*
 * Tests circuit analysis without the window. Each test builds a Schematic from cloned library
 * templates and from device lines written in the tab-separated text form, covering wires, grounds,
 * probes and simulation settings. It then runs an Analyzer either for a transient analysis or for
 * a netlist, and checks the probe titles, the result rows or the error text. Each result row
 * starts with the time, followed by one column per probe. JUnit creates a new instance per test,
 * so the schematic field starts empty; tests that build a second circuit call removeAll first.
 */
package units;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Builds schematics from the shipped library's templates, as the device bar loads them, and runs
 * them through the Analyzer as Simulation > Run and View NetList do.
 */
public class AnalyzerTest
{
	/**
	 * Loaded once per class and only read; templates are cloned before anything is changed on
	 * them.
	 */
	private static final Library library = Library.loadDefaultLibrary();

	private final Schematic schematic = new Schematic();

	/** Places the library device of that name, with some parameters changed. */
	private void device(String name, int x, int y, String... parameters)
	{
		// Templates are matched by display name, and the extra parameters use the same
		// Name="value" form as device lines.
		for (Device template : library.getLibraryList())
			if (template.getName().equals(name))
			{
				Device device = template.clone();
				device.addPosition(x, y);
				for (String parameter : parameters)
					device.setParameter(parameter);
				schematic.addDevice(device);
				return;
			}
		fail("no library device " + name);
	}

	private void add(String line) throws Exception
	{
		schematic.addDevice(new Device(line));
	}

	private void wire(int x1, int y1, int x2, int y2) throws Exception
	{
		// A wire's Position lists both ends, separated by ';'.
		add("Type=\"_\"\tPosition={" + x1 + "," + y1 + ";" + x2 + "," + y2 + "}");
	}

	private void ground(int x, int y) throws Exception
	{
		add("Type=\".\"\tImage=\"ground\"\tPosition={" + x + "," + y + "}");
	}

	private void probe(String kind, int x, int y) throws Exception
	{
		// The image name takes the first letter of the kind, giving probeV or probeC, and the
		// model name is locked with *.
		add("Type=\"^\"\tImage=\"probe" + kind.charAt(0) + "\"\tPosition={" + x + "," + y + "}\tModel Name=*\"Probe " + kind + "\"");
	}

	private void settings(String start, String end, String step) throws Exception
	{
		add("Type=\"!\"\tStart Time=\"" + start + "\"\tEnd Time=\"" + end + "\"\tMaximum Time Step=\"" + step + "\"");
	}

	private Analyzer run() throws Exception
	{
		Analyzer analyzer = new Analyzer(schematic);
		analyzer.analysis(Analyzer.ANALYSIS_TRANSIENT);
		return analyzer;
	}

	private double[] last(Analyzer analyzer)
	{
		double[][] results = analyzer.getResults();
		// The last row belongs to the end time.
		return results[results.length - 1];
	}

	private String netList() throws Exception
	{
		Analyzer analyzer = new Analyzer(schematic);
		// Only writes the netlist; no simulation is run.
		analyzer.analysis(Analyzer.ANALYSIS_NET_LIST);
		return analyzer.getNetList();
	}

	private void failsWith(String message) throws Exception
	{
		try
		{
			run();
			fail("no error");
		}
		catch (Exception exception)
		{
			assertEquals(message, exception.getMessage());
		}
	}

	@Test
	public void removingAProbeTakesItsPointsAway() throws Exception
	{
		// A probe with a connection on a wire's end makes a solder point there until it is removed.
		wire(5, 5, 10, 5);
		add("Type=\"^\"\tPosition={10,5}\tConnection={0,0}");
		// The probe's connection lands on the wire's end at (10,5), which makes that point a
		// solder point.
		assertEquals(1, schematic.getSolderPoints().size());
		schematic.removeDevice(0);
		assertEquals(0, schematic.getSolderPoints().size());
	}

	/** 5 V source at (5,5)-(5,8) feeding the node at (10,5) through a resistor (10,5)-(10,8)... */
	private void sourceAndResistor(String ohms) throws Exception
	{
		device("Voltage Source", 5, 5);
		ground(5, 8);
		device("Resistor", 10, 5, "Value=\"" + ohms + "\"");
		wire(5, 5, 10, 5);
	}

	@Test
	public void resistiveDividerGivesTableOfProbedValues() throws Exception
	{
		// 5 V across 1k and 4k in series puts 4 V at the middle node and drives 1 mA through R1.
		// The rows are at 0, 0.001 and 0.002.
		sourceAndResistor("1000");
		device("Resistor", 10, 8, "Value=\"4000\"");
		ground(10, 11);
		probe("Voltage", 10, 8);
		probe("Current", 10, 5);
		settings("0", "0.002", "0.001");
		Analyzer analyzer = run();
		assertArrayEquals(new String[] {"Time", "I(R1)", "V(2)"}, analyzer.getTitles());
		assertEquals(3, analyzer.getResults().length);
		assertArrayEquals(new double[] {0.002, 0.001, 4.0}, last(analyzer), 1e-9);
		// getResults(15) right-aligns each value in a column 15 characters wide.
		assertTrue(analyzer.getResults(15), analyzer.getResults(15).contains("          0.001          0.001            4.0\n"));
	}

	/** The 5 V source and 1k resistor in series with the named device down to ground. */
	private void seriesWith(String name, String probeKind) throws Exception
	{
		sourceAndResistor("1000");
		device(name, 10, 8);
		ground(10, 11);
		probe(probeKind, 10, 8);
	}

	@Test
	public void capacitorChargesFromStartTimeAndInductorCurrentRises() throws Exception
	{
		// Rows start at the start time, with the charge taken on before it kept.
		seriesWith("Capacitor", "Voltage");
		settings("0.0005", "0.001", "0.00001");
		Analyzer analyzer = run();
		assertEquals(0.0005, analyzer.getResults()[0][0], 1e-12);
		// With 1k and 1u the time constant is 1 ms, so at 0.5 ms the capacitor holds 5(1−e^−0.5),
		// about 1.97 V, and at 1 ms about 3.16 V.
		assertEquals(5 * (1 - Math.exp(-0.5)), analyzer.getResults()[0][1], 0.02);
		assertEquals(5 * (1 - Math.exp(-1)), last(analyzer)[1], 0.02);

		schematic.removeAll();
		seriesWith("Inductor", "Current");
		settings("0", "0.00001", "0.0000001");
		// 0.005 A is the 5 V source over the 1k resistor.
		assertEquals(0.005, last(run())[1], 0.0001);
	}

	/** Makes a symbolic link in the working folder, target/spice, where surefire runs the tests. */
	private void link(String name, String target) throws Exception
	{
		// The relative path resolves against the working folder.
		Path path = Paths.get(name);
		Files.deleteIfExists(path);
		Files.createSymbolicLink(path, Paths.get(target));
	}

	@Test
	public void netListRunsThroughNgspice() throws Exception
	{
		// On Linux C:\ServerFolder is a folder holding ngspice and the files it reads and writes,
		// which are links to the names that Simulation joins with a backslash, beside the folder.
		Files.createDirectories(Paths.get("C:\\ServerFolder"));
		link("C:\\ServerFolder/ngspice.exe", "/usr/bin/ngspice");
		link("C:\\ServerFolder/netlist.txt", "../C:\\ServerFolder\\netlist.txt");
		link("C:\\ServerFolder/output.txt", "../C:\\ServerFolder\\output.txt");
		// With the backslash-named executable removed, runSpice has nothing to start and must
		// report it as not found.
		Files.deleteIfExists(Paths.get("C:\\ServerFolder\\ngspice.exe"));

		seriesWith("Capacitor", "Voltage");
		settings("0", "0.001", "0.00001");
		Simulation.storeSimulation(netList());
		try
		{
			Simulation.runSpice();
			fail("no error");
		}
		catch (Exception exception)
		{
			assertEquals("Simulation error: C:\\ServerFolder\\ngspice.exe not found.", exception.getMessage());
		}

		// Linking that name to the real ngspice lets the second run go through.
		link("C:\\ServerFolder\\ngspice.exe", "C:\\ServerFolder/ngspice.exe");
		Simulation.runSpice();
		String result = Simulation.loadResult();
		assertTrue(result, result.contains("Total analysis time"));
		// The probed node's column, charged through 1k into 1u for one time constant.
		Matcher end = Pattern.compile("(?s)time\\s+v\\(2\\).*\t1.000000e-03\t(\\S+)\t").matcher(result);
		assertTrue(result, end.find());
		assertEquals(5 * (1 - Math.exp(-1)), Double.parseDouble(end.group(1)), 0.001);

		Simulation.deleteFiles();
		// deleteFiles removes the netlist and output files under their backslash names.
		assertFalse(new File("C:\\ServerFolder\\netlist.txt").exists());
		assertFalse(new File("C:\\ServerFolder\\output.txt").exists());
	}

	@Test
	public void forwardDiodeConductsAndReverseDiodeBlocks() throws Exception
	{
		seriesWith("Diode", "Current");
		probe("Voltage", 10, 8);
		// The forward diode drops 0.7 V, which leaves 4.3 V across 1k, giving 4.3 mA and 0.7 V at
		// the probe.
		assertArrayEquals(new double[] {0, 0.0043, 0.7}, run().getResults()[0], 1e-9);

		schematic.removeAll();
		sourceAndResistor("1000");
		device("Diode", 10, 11);
		ground(10, 11);
		wire(10, 8, 12, 8);
		wire(12, 8, 12, 14);
		wire(12, 14, 10, 14);
		probe("Current", 10, 11);
		probe("Voltage", 10, 14);
		// The reversed diode carries no current, so the full 5 V reaches the probe.
		assertArrayEquals(new double[] {0, 0, 5}, run().getResults()[0], 1e-12);
	}

	@Test
	public void diodeThatIsOffMayNotHoldMoreThanItsTurnOnVoltage() throws Exception
	{
		// Forward diode over a reverse one: only "first on, second off" fits, with 4.3 V between.
		sourceAndResistor("1000");
		device("Diode", 10, 8);
		device("Diode", 10, 14);
		wire(10, 11, 10, 17);
		ground(10, 14);
		probe("Voltage", 10, 11);
		// 4.3 V is the 5 V supply less the forward diode's 0.7 V.
		assertEquals(4.3, run().getResults()[0][1], 1e-9);
	}

	/** The source through 200k into the base and 1k into the collector; emitter grounded. */
	private void commonEmitter(String transistor, String volts) throws Exception
	{
		device("Voltage Source", 5, 5, "DC Value=\"" + volts + "\"");
		ground(5, 8);
		device("Resistor", 10, 5, "Value=\"200000\"");
		wire(5, 5, 10, 5);
		device("Resistor", 15, 5);
		wire(5, 5, 15, 5);
		device(transistor, 10, 8);
		wire(10, 8, 10, 10);
		wire(15, 8, 12, 8);
		ground(12, 12);
		probe("Voltage", 12, 8);
	}

	@Test
	public void transistorsWorkInActiveMode() throws Exception
	{
		// Ic = 100 * 4.3 V / 200k through the 1k collector resistor.
		commonEmitter("NPN Transistor", "5");
		// 5 − 100 × 4.3 / 200000 × 1000 = 5 − 2.15 = 2.85 V; the PNP case mirrors this with a −5 V
		// supply.
		assertEquals(5 - 100 * 4.3 / 200000 * 1000, run().getResults()[0][1], 1e-9);
		schematic.removeAll();
		commonEmitter("PNP Transistor", "-5");
		assertEquals(-5 + 100 * 4.3 / 200000 * 1000, run().getResults()[0][1], 1e-9);
	}

	/** Control pins at (10,10) and (10,14), output pins at (13,10) and (13,14) into 500 ohms. */
	private void controlledSource(String name, String control, String gain) throws Exception
	{
		device(control, 5, 10);
		ground(5, 13);
		wire(5, 10, 10, 10);
		device(name, 10, 10, "Gain=\"" + gain + "\"");
		ground(10, 14);
		ground(13, 14);
		device("Resistor", 16, 10, "Value=\"500\"");
		wire(13, 10, 16, 10);
		ground(16, 13);
	}

	@Test
	public void voltageControlledSourcesFollowTheirGain() throws Exception
	{
		controlledSource("Voltage-Controlled Voltage Source", "Voltage Source", "2");
		probe("Voltage", 16, 10);
		// A gain of 2 on 5 V puts 10 V across the 500 Ω load.
		assertEquals(10.0, run().getResults()[0][1], 1e-9);

		schematic.removeAll();
		controlledSource("Voltage-Controlled Current Source", "Voltage Source", "0.001");
		probe("Voltage", 16, 10);
		// 0.001 S × 5 V gives 5 mA, which makes 2.5 V across 500 Ω.
		assertEquals(2.5, run().getResults()[0][1], 1e-9);
		// The G line lists the output nodes 2 0 first, then the control nodes 1 0.
		assertTrue(netList().contains("\nG1 2 0 1 0 0.001\n"));
	}

	@Test
	public void currentControlledSourcesReportControlAndOutputCurrents() throws Exception
	{
		controlledSource("Current-Controlled Current Source", "Current Source", "10");
		probe("Current", 10, 10);
		probe("Current", 13, 10);
		Analyzer analyzer = run();
		assertArrayEquals(new String[] {"Time", "I(VF1)", "I(F1)"}, analyzer.getTitles());
		// The control current is sensed through the zero-volt source VF1: 1 mA in, times a gain of
		// 10, gives 10 mA out.
		assertArrayEquals(new double[] {0, 0.001, 0.01}, analyzer.getResults()[0], 1e-12);
		assertTrue(netList().contains("\nVF1 1 0 DC 0\nF1 2 0 VF1 10\n"));

		schematic.removeAll();
		controlledSource("Current-Controlled Voltage Source", "Current Source", "1000");
		probe("Current", 10, 10);
		probe("Current", 13, 10);
		analyzer = run();
		assertArrayEquals(new String[] {"Time", "I(VH1)", "I(H1)"}, analyzer.getTitles());
		// 1 mA times 1000 gives 1 V across 500 Ω, which is 2 mA.
		assertArrayEquals(new double[] {0, 0.001, 0.002}, analyzer.getResults()[0], 1e-12);
	}

	@Test
	public void invalidCircuitsAndSettingsAreReported() throws Exception
	{
		failsWith("Diagram does not contain any Devices.");
		sourceAndResistor("1000");
		ground(10, 8);
		probe("Voltage", 20, 20);
		failsWith("Probe not on valid voltage point: Type=\"^\"\tPosition={20,20}\tParameters=\"Probe Voltage\"");
		// Removes the stray probe, the last device added, so that the settings checks come next.
		schematic.removeDevice(schematic.size() - 1);
		settings("0.002", "0.001", "0.001");
		failsWith("Settings for simulation invalid: Start time may not be exceed end time.");
		settings("0", "1", "0.0001");
		// 1 s / 0.0001 s gives 10000 intervals, which the limit rejects.
		failsWith("Settings for simulation invalid: Number of time intervals may not be greater or equal to 10'000.");
		settings("0", "x", "0.001");
		failsWith("Settings for simulation incomplete or invalid.");
	}
}
