/*
 * Tests the schematic editor's main window end to end, with no robot or real input. Each test
 * starts ClientGUI.main, picks out the new visible frame, and works its menus, key listeners and
 * drawing area by firing events at them directly. Results are read back from the status label and
 * from the text of the dialogs the program opens. The shared fields frame, status, image and
 * worker are set by startWith and dialogOf, so the menu, click and type helpers only work after
 * startWith has run. Modal dialogs block their caller, so dialogOf runs the action on a worker
 * thread and polls for the new window. close disposes every window after each test, so the next
 * startWith can tell its own frame apart.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utils.JImageComponent;

/**
 * Drives the main window that ClientGUI.main builds, through its menus, keys and mouse, as a user
 * does. Needs a display (Xvfb on a machine without a screen).
 */
public class ClientGUITest
{
	/**
	 * Each test gets a fresh folder for the files it saves and loads, and JUnit deletes the folder
	 * afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Main window from the latest startWith; menu, item and type look only in this frame.
	 */
	private JFrame frame;
	/**
	 * The first JLabel found in the main window, read as the status line by most assertions.
	 */
	private JLabel status;
	/**
	 * The view inside the first JScrollPane, which is the drawing area. Clicks and mouse moves are
	 * sent to it in pixel coordinates.
	 */
	private Component image;
	/**
	 * Runs the action passed to dialogOf. dialogText joins it after disposing the dialog, so the
	 * menu action has returned before the test goes on.
	 */
	private Thread worker;

	/** MouseEvent is initialised before any window exists: later, its initialisation from this
	 * thread can deadlock with the toolkit thread. */
	@BeforeClass
	public static void initialiseMouseEvents() throws Exception
	{
		Class.forName(MouseEvent.class.getName());
	}

	@Before
	public void start() throws Exception
	{
		// Every test begins with a window opened without arguments; a test that needs a file
		// argument calls startWith again.
		frame = startWith();
	}

	@After
	public void close()
	{
		// Disposing every window, including dialogs and settings frames, keeps stale windows out
		// of the next test's searches.
		for (Window window : Window.getWindows())
			window.dispose();
	}

	private JFrame startWith(String... args)
	{
		// The new window is the visible frame that was not there before main ran. If a test calls
		// startWith a second time, the second frame is found because the first one is in this
		// list.
		List<Frame> before = Arrays.asList(Frame.getFrames());
		ClientGUI.main(args);
		for (Frame candidate : Frame.getFrames())
			if (!before.contains(candidate) && candidate.isVisible())
			{
				JFrame main = (JFrame) candidate;
				// The status label and drawing area are taken by their position in a depth-first
				// search. Adding a label or scroll pane earlier in the layout would change what
				// every test reads.
				status = find(main, JLabel.class).get(0);
				image = find(main, JScrollPane.class).get(0).getViewport().getView();
				return main;
			}
		throw new AssertionError("no main window");
	}

	/**
	 * Collects matches depth-first in layout order. A matching container is added first and then
	 * searched, so any matches nested in it follow it in the list.
	 */
	private static <T> List<T> find(Container container, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Component child : container.getComponents())
		{
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}

	private JMenu menu(String name)
	{
		// Searches every menu bar of the frame, both the main menu and the device bar, and returns
		// the first menu whose label matches exactly.
		for (JMenuBar bar : find(frame, JMenuBar.class))
			for (int i = 0; i < bar.getMenuCount(); i++)
				if (bar.getMenu(i).getText().equals(name))
					return bar.getMenu(i);
		throw new AssertionError("no menu " + name);
	}

	private JMenuItem item(String menuName, String itemName)
	{
		JMenu menu = menu(menuName);
		// getItem returns null for separators, so those entries are skipped.
		for (int i = 0; i < menu.getItemCount(); i++)
			if (menu.getItem(i) != null && menu.getItem(i).getText().equals(itemName))
				return menu.getItem(i);
		throw new AssertionError("no item " + itemName);
	}

	private void choose(String menuName, String itemName)
	{
		// doClick with a 0 ms press time fires the item's action listeners on the calling thread
		// straight away.
		item(menuName, itemName).doClick(0);
	}

	private void click(int cellX, int cellY, int button, int count)
	{
		// Cells are 15 pixels square, and the extra 7 aims at the middle of a cell; cell (10,5)
		// becomes pixel (157,82). The event goes straight to the component's listeners.
		image.dispatchEvent(new MouseEvent(image, MouseEvent.MOUSE_CLICKED, 0, 0, cellX * 15 + 7, cellY * 15 + 7, count, false, button));
	}

	private void click(int cellX, int cellY)
	{
		click(cellX, cellY, MouseEvent.BUTTON1, 1);
	}

	private void type(char character)
	{
		// Calls the frame's key listeners directly with a KEY_TYPED event, so keyboard focus plays
		// no part.
		for (KeyListener listener : frame.getKeyListeners())
			listener.keyTyped(new KeyEvent(frame, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, character));
	}

	/** Runs the action on its own thread and returns the modal dialog it opens. */
	private JDialog dialogOf(Runnable action) throws Exception
	{
		List<Window> before = Arrays.asList(Window.getWindows());
		worker = new Thread(action);
		worker.start();
		// Polls up to 100 times at 100 ms, about ten seconds, for a showing JDialog that was not
		// open before. The worker stays blocked inside the modal dialog until the dialog is
		// disposed.
		for (int wait = 0; wait < 100; wait++)
		{
			for (Window window : Window.getWindows())
				if (!before.contains(window) && window instanceof JDialog && window.isShowing())
					return (JDialog) window;
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog");
	}

	private String dialogText(String menuName, String itemName) throws Exception
	{
		JDialog dialog = dialogOf(() -> choose(menuName, itemName));
		// Joins the text of all text areas and then all labels, so callers check with contains
		// rather than matching the exact layout.
		String text = "";
		for (JTextArea area : find(dialog, JTextArea.class))
			text += area.getText();
		for (JLabel label : find(dialog, JLabel.class))
			text += label.getText();
		dialog.dispose();
		// Waits for the menu action to return once its modal dialog has closed, so the status and
		// the schematic are settled before the next step.
		worker.join();
		return text;
	}

	private JFrame newFrame(Runnable action)
	{
		List<Frame> before = Arrays.asList(Frame.getFrames());
		// Settings and Read Me open as frames rather than modal dialogs, so the action runs on the
		// test thread and returns.
		action.run();
		for (Frame candidate : Frame.getFrames())
			if (!before.contains(candidate) && candidate.isVisible())
				return (JFrame) candidate;
		throw new AssertionError("no window");
	}

	private JTextField field(Container container, String title)
	{
		// Fields are identified by the title of their TitledBorder; a field with any other border
		// makes this cast throw ClassCastException.
		for (JTextField field : find(container, JTextField.class))
			if (((TitledBorder) field.getBorder()).getTitle().equals(title))
				return field;
		throw new AssertionError("no field " + title);
	}

	private void press(Container container, String text)
	{
		// Clicks every button that carries this text, not just the first one.
		for (JButton button : find(container, JButton.class))
			if (button.getText().equals(text))
				button.doClick(0);
	}

	private String devices() throws Exception
	{
		return dialogText("Simulation", "View Devices");
	}

	/** Voltage source with its + pin at (5,5), resistor from (10,5) to (10,8), wires, ground at (5,8). */
	private void drawCircuit()
	{
		choose("Sources", "Voltage Source");
		click(5, 5);
		choose("Passive", "Resistor");
		click(10, 5);
		// The wire tool is picked here by the 'w' key and later from the Default menu, so both
		// routes are exercised. The wires come out as {5,5;10,5} and {5,8;10,8}, as
		// drawingAreaPlacesWiresSelectsAndShowsTheCell checks.
		type('w');
		click(5, 5);
		click(10, 5);
		click(10, 5);
		choose("Default", "Wire");
		click(5, 8);
		click(10, 8);
		click(10, 8, MouseEvent.BUTTON1, 2);
		type('g');
		click(5, 8);
	}

	/** Sets or lifts a write protection that holds for root too, as read-only media do. */
	private void writeProtect(File file, boolean on) throws Exception
	{
		// Clearing the write flag alone is not enough when the tests run as root, so chattr also
		// sets or clears the immutable attribute. The file must be made mutable again before
		// TemporaryFolder can delete it.
		file.setWritable(!on);
		new ProcessBuilder("chattr", on ? "+i" : "-i", file.getPath()).start().waitFor();
	}

	private void exitExpected(Runnable action)
	{
		// This security manager allows every permission but turns System.exit into a
		// SecurityException that carries the exit code. The test therefore survives the call and
		// can check that the code is 0.
		System.setSecurityManager(new SecurityManager()
		{
			public void checkPermission(Permission permission) {}
			public void checkExit(int code) { throw new SecurityException("exit " + code); }
		});
		try
		{
			action.run();
			fail("did not exit");
		}
		catch (SecurityException exception)
		{
			assertEquals("exit 0", exception.getMessage());
		}
		finally
		{
			// Removing the manager afterwards lets exit behave normally again for the rest of the
			// run.
			System.setSecurityManager(null);
		}
	}

	@Test
	public void startBuildsMenusAndDeviceBarAndLoadsFileArgument() throws Exception
	{
		// The first four names belong to the main menu bar. The others are the device groups that
		// drawCircuit and everyDeviceOfTheDeviceBarIsPlacedAndDrawn pick from.
		for (String name : new String[] {"File", "Edit", "Simulation", "Help", "Default", "Passive", "Semiconductors", "Sources", "Controlled Sources"})
			assertNotNull(menu(name));
		assertEquals("Ready.", status.getText());

		File file = folder.newFile("rc.sch");
		// A one-line schematic holding only a ground device. It is write-protected while it loads,
		// so loading must work without write access.
		Files.writeString(file.toPath(), "Type=\".\"\tImage=\"ground\"\tPosition={3,4}");
		writeProtect(file, true);
		frame = startWith(file.getPath());
		writeProtect(file, false);
		assertEquals("File loaded: rc.sch.", status.getText());
		assertTrue(devices().contains("Position={3,4}"));

		// A missing file still opens the window and only reports the reason in the status line.
		frame = startWith(new File(folder.getRoot(), "none.sch").getPath());
		assertEquals("Failed to load file: none.sch. Reason: The file does not exist.", status.getText());
	}

	@Test
	public void newEmptiesTheSchematic() throws Exception
	{
		drawCircuit();
		choose("File", "New");
		assertEquals("Created new schematic.", status.getText());
		assertEquals("", devices());
	}

	@Test
	public void saveAsAddsExtensionAndOpenLoadsIt() throws Exception
	{
		drawCircuit();
		JDialog dialog = dialogOf(() -> choose("File", "Save As.."));
		JFileChooser chooser = find(dialog, JFileChooser.class).get(0);
		File named = new File(folder.getRoot(), "circuit");
		// The file chooser is driven on the event thread, as Swing requires. Naming the file
		// "circuit" checks that ".sch" is added.
		SwingUtilities.invokeAndWait(() -> { chooser.setSelectedFile(named); chooser.approveSelection(); });
		File saved = new File(folder.getRoot(), "circuit.sch");
		// The save finishes on the worker thread, so the status is polled for up to five seconds;
		// the expected text includes the saved file's length in bytes.
		for (int wait = 0; wait < 50 && !status.getText().startsWith("File saved"); wait++)
			Thread.sleep(100);
		assertEquals("File saved:circuit.sch " + saved.length() + " bytes", status.getText());
		String text = devices();

		choose("File", "New");
		dialog = dialogOf(() -> choose("File", "Open"));
		JFileChooser opener = find(dialog, JFileChooser.class).get(0);
		// The Open chooser's filter accepts .sch files and rejects .txt files.
		assertTrue(opener.getFileFilter().accept(saved));
		assertFalse(opener.getFileFilter().accept(folder.newFile("circuit.txt")));
		writeProtect(saved, true);
		SwingUtilities.invokeAndWait(() -> { opener.setSelectedFile(saved); opener.approveSelection(); });
		for (int wait = 0; wait < 50 && !status.getText().startsWith("File loaded"); wait++)
			Thread.sleep(100);
		writeProtect(saved, false);
		assertEquals("File loaded: circuit.sch.", status.getText());
		assertEquals(text, devices());

		// Save writes to the open file without asking.
		type('g');
		click(20, 20);
		choose("File", "Save");
		// A ground placed at (20,20) and then saved must appear in circuit.sch, the file opened
		// last.
		assertTrue(Files.readString(saved.toPath()).contains("Position={20,20}"));
	}

	@Test
	public void exitAndEscapeEndTheProgram()
	{
		exitExpected(() -> choose("File", "Exit"));
		// Character 27 is Escape, which must exit with code 0 just as File > Exit does.
		exitExpected(() -> type((char) 27));
	}

	@Test
	public void everyDeviceOfTheDeviceBarIsPlacedAndDrawn() throws Exception
	{
		// The second menu bar found is the device bar.
		JMenuBar deviceBar = find(frame, JMenuBar.class).get(1);
		int placed = 0;
		for (int m = 0; m < deviceBar.getMenuCount(); m++)
			for (int i = 0; i < deviceBar.getMenu(m).getItemCount(); i++)
			{
				deviceBar.getMenu(m).getItem(i).doClick(0);
				assertTrue(status.getText().startsWith("Loaded"));
				// Wire is skipped because a single click does not place it.
				if (!deviceBar.getMenu(m).getItem(i).getText().equals("Wire"))
				{
					// Devices go in rows of seven, 5 cells apart across and 6 cells down; the
					// eighth device (placed = 7) lands at (1,7).
					click(1 + 5 * (placed % 7), 1 + 6 * (placed / 7));
					placed++;
				}
			}
		assertEquals(15, placed);
		// View Devices lists one line per device, so the line count must equal the number placed.
		assertEquals(placed, devices().split("\n").length);
		BufferedImage drawn = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		image.paint(drawn.getGraphics());
		// For each device, the pixel at the corner of its position cell is checked in a fresh
		// rendering; device 0 at (1,1) is sampled at pixel (15,15).
		for (int p = 0; p < placed; p++)
			assertEquals(0xff808080, drawn.getRGB((1 + 5 * (p % 7)) * 15, (1 + 6 * (p / 7)) * 15));
	}

	@Test
	public void drawingAreaPlacesWiresSelectsAndShowsTheCell() throws Exception
	{
		type('w');
		click(2, 2);
		click(2, 2);
		// A wire whose two ends are the same cell is refused, and the wire tool is deselected.
		assertEquals("Wire deselected (cannot be on a point).", status.getText());
		drawCircuit();
		String text = devices();
		// In the device listing, fields are separated by two spaces.
		assertTrue(text.contains("Type=\"_\"  Position={5,5;10,5}"));
		assertTrue(text.contains("Type=\"_\"  Position={5,8;10,8}"));

		// Resistor and wire end meet at (10,5): clicks there cycle through both.
		click(10, 6);
		// (10,6) lies between the resistor's pins at (10,5) and (10,8), so only the resistor is
		// hit.
		assertEquals("Selected Type: R", status.getText());
		click(10, 5);
		click(10, 5);
		String second = status.getText();
		click(10, 5);
		// Clicking the shared point again moves the selection on, so the second and third clicks
		// report different devices.
		assertFalse(second.equals(status.getText()));
		// A right click clears the selection and resets the status; a middle click only reports
		// that it happened.
		click(10, 6, MouseEvent.BUTTON3, 1);
		assertEquals("Ready.", status.getText());
		click(10, 6, MouseEvent.BUTTON2, 1);
		assertEquals("Middle button pressed. Ready.", status.getText());

		image.dispatchEvent(new MouseEvent(image, MouseEvent.MOUSE_MOVED, 0, 0, 40, 70, 0, false));
		// The pixel position is divided by 15, rounding down, to give the cell: (40,70) gives
		// (2,4) and (50,70) gives (3,4).
		assertEquals("Middle button pressed. Ready. (2,4)", status.getText());
		image.dispatchEvent(new MouseEvent(image, MouseEvent.MOUSE_MOVED, 0, 0, 50, 70, 0, false));
		assertEquals("Middle button pressed. Ready. (3,4)", status.getText());
	}

	@Test
	public void deleteRemovesAndEnterEditsTheSelectedDevice() throws Exception
	{
		drawCircuit();
		click(10, 6);
		// Enter opens the selected resistor's settings frame. Its type field is read-only, and
		// Save writes the new value back into the device.
		JFrame settings = newFrame(() -> type('\n'));
		assertFalse(field(settings, "Device Type").isEditable());
		field(settings, "Value").setText("2200");
		press(settings, "Save");
		assertTrue(devices().contains("Value=\"2200\""));

		// A double click opens the same frame; Cancel throws away the typed value.
		settings = newFrame(() -> click(10, 6, MouseEvent.BUTTON1, 2));
		field(settings, "Value").setText("1");
		press(settings, "Cancel");
		assertTrue(devices().contains("Value=\"2200\""));

		// Character 127 is Delete, which removes the selected resistor.
		type((char) 127);
		assertFalse(devices().contains("Type=\"R\""));
	}

	@Test
	public void deviceSettingsKeepLockedParameters() throws Exception
	{
		choose("Semiconductors", "PNP Transistor");
		click(4, 4);
		click(5, 6);
		JFrame settings = newFrame(() -> type('\n'));
		assertFalse(field(settings, "Model").isEditable());
		// Model is locked and shown read-only, so "NPN" is not saved. Forward Beta is saved, and
		// the locked Model keeps its value, marked with * before the quotes.
		field(settings, "Model").setText("NPN");
		field(settings, "Forward Beta").setText("50");
		press(settings, "Save");
		String text = devices();
		assertTrue(text.contains("Model=*\"PNP\""));
		assertTrue(text.contains("Forward Beta=\"50\""));
	}

	@Test
	public void simulationSettingsAreStoredAndRun() throws Exception
	{
		drawCircuit();
		choose("Default", "Probe V");
		click(10, 5);
		JFrame settings = newFrame(() -> choose("Simulation", "Settings"));
		field(settings, "Starting Time (seconds).").setText("0");
		field(settings, "Ending Time (seconds).").setText("0.002");
		field(settings, "Maximum Time Step (seconds).").setText("0.001");
		press(settings, "Save");
		// The settings are stored as a "!" device in the schematic and come back when the frame is
		// reopened.
		assertTrue(devices().contains("Type=\"!\"  Start Time=\"0\"  End Time=\"0.002\"  Maximum Time Step=\"0.001\""));
		settings = newFrame(() -> choose("Simulation", "Settings"));
		assertEquals("0.002", field(settings, "Ending Time (seconds).").getText());
		settings.dispose();

		assertTrue(dialogText("Simulation", "View Results").contains("Simulation was not run."));
		choose("Simulation", "Run");
		assertTrue(status.getText().startsWith("Running simulation ... completed"));
		String results = dialogText("Simulation", "View Results");
		// One row per step from 0 to 0.002 in steps of 0.001, with the probed node at 5.0 in every
		// row.
		assertTrue(results, results.matches("(?s)\\s+Time\\s+V\\(\\d\\)\n\\s+0.0\\s+5.0\n\\s+0.001\\s+5.0\n\\s+0.002\\s+5.0\n.*"));

		JDialog graphs = dialogOf(() -> choose("Simulation", "View Graphs"));
		BufferedImage scope = find(graphs, JImageComponent.class).get(0).getBufferedImage();
		boolean traced = false;
		// Column 200 of the scope image must hold at least one black pixel, which shows a trace
		// was drawn across it.
		for (int y = 0; y < scope.getHeight(); y++)
			traced |= scope.getRGB(200, y) == 0xff000000;
		assertTrue(traced);
		// The label gives the time range and a value range that includes the constant 5.0.
		assertTrue(find(graphs, JLabel.class).get(0).getText().startsWith("Time:(0.0,0.002) Value:(4.0,6.0)"));
		graphs.dispose();
	}

	@Test
	public void runErrorsAreShownInADialog() throws Exception
	{
		// Run errors come up in a modal dialog, so dialogText is used, and the status stays
		// "Ready.".
		assertTrue(dialogText("Simulation", "Run").contains("Diagram does not contain any Devices."));
		assertEquals("Ready.", status.getText());
	}

	@Test
	public void viewNetListDevicesAndLibrary() throws Exception
	{
		drawCircuit();
		String netList = dialogText("Simulation", "View NetList");
		// Resistor and source both join node 1 to ground node 0, with the source written as a SIN.
		assertTrue(netList, netList.contains("\nR1 1 0 1000\nV1 1 0 SIN(5 0 50 0 0 0)\n"));
		assertTrue(devices().contains("Type=\"V\"  Group=\"Sources\"  Name=\"Voltage Source\"  Image=\"vsource\"  Position={5,5}"));
		String library = dialogText("Simulation", "View Library");
		// One line per library device; the twelve type letters include Q twice, for the NPN and
		// PNP transistors.
		assertEquals(12, library.split("\n").length);
		for (String type : "RCLDQQVIEGFH".split(""))
			assertTrue(library.contains("Type=\"" + type + "\""));
	}

	@Test
	public void copyCutAndPasteTheSelectedDevice() throws Exception
	{
		choose("Edit", "Copy");
		// With nothing selected or copied, Copy and Paste only report in the status line.
		assertEquals("No device selected to copy.", status.getText());
		choose("Edit", "Paste");
		assertEquals("Nothing copied to paste.", status.getText());

		drawCircuit();
		click(10, 6);
		choose("Edit", "Copy");
		choose("Edit", "Paste");
		// Paste arms the copy, and the next click places it at that cell with its connections and
		// value kept.
		click(20, 10);
		String text = devices();
		assertTrue(text.contains("Name=\"Resistor\"  Image=\"resistor\"  Position={10,5}  Connection={0,0;0,3}  Value=\"1000\""));
		assertTrue(text.contains("Name=\"Resistor\"  Image=\"resistor\"  Position={20,10}  Connection={0,0;0,3}  Value=\"1000\""));

		// (20,11) lies on the pasted resistor, so Cut takes it out of the schematic and keeps it
		// for Paste.
		click(20, 11);
		choose("Edit", "Cut");
		assertFalse(devices().contains("Position={20,10}"));
		choose("Edit", "Paste");
		click(25, 10);
		assertTrue(devices().contains("Position={25,10}  Connection={0,0;0,3}  Value=\"1000\""));
	}

	@Test
	public void helpShowsReadMeWithLogoAndAbout() throws Exception
	{
		JFrame readMe = newFrame(() -> choose("Help", "Read Me"));
		String page = find(readMe, JEditorPane.class).get(0).getText();
		assertTrue(page.contains("program_logo.png"));
		assertTrue(page.contains("Files"));
		assertTrue(dialogText("Help", "About").contains("Version:"));
	}
}
