/*
 * Builds a catalogue of devices from line-oriented text read from a file, a URL or a bundled
 * classpath resource, and turns it into a Swing menu bar. Each loader reads the whole source into
 * a string and hands it to the private constructor. The constructor parses one Device per line,
 * keeps only typed entries that are neither '_' nor '.', and sorts them by group, then by name.
 * generateMenuBar relies on that order to put consecutive same-group devices under one menu. It
 * gives each library item its list index as the action command, and getDevice takes that index
 * back to hand out the entry's clone.
 */
package units;

import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import utils.Lists;

public class Library {
    /**
     * Held in group-then-name order after parsing; generateMenuBar assumes that order and uses
     * positions in this list as action commands.
     */
    private List<Device> libraryList = new ArrayList<Device>(0);
    /**
     * One bar per library: generateMenuBar adds its menus to this same bar each time it runs
     * rather than to a fresh one.
     */
    private JMenuBar myMenuBar = new JMenuBar();

    /**
     * Orders by group first and breaks ties by name, so group "A" name "Z" comes before group "B"
     * name "A".
     */
    private Comparator<Device> libraryDeviceComparator = new Comparator<Device>() {

        @Override
        public int compare(Device device1, Device device2) {
            int comparison = device1.getGroup().compareTo(device2.getGroup());
            if (comparison == 0)
                return device1.getName().compareTo(device2.getName());
            else
                return comparison;
        }
    };

    public Library() {

    }

    private Library(String libraryString) {
        Device device = null;
        String deviceString;
        int deviceCount;
        // Both CR and LF act as delimiters, so CRLF line endings and blank lines yield no empty
        // tokens.
        StringTokenizer st = new StringTokenizer(libraryString, "\n\r");
        // The count is taken once up front, and the loop consumes exactly that many tokens.
        deviceCount = st.countTokens();
        for (int deviceLoop = 0; deviceLoop < deviceCount; deviceLoop++) {
            deviceString = st.nextToken();

            // A line the Device constructor rejects is printed as a stack trace and skipped, so
            // one bad line does not lose the rest of the library.
            try {
                device = new Device(deviceString);

                // skip untyped, '_' and '.' entries
                if (device.getType() != null
                        && device.getType().charValue() != '_'
                        && device.getType().charValue() != '.') {
                    libraryList.add(device);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        // sort library by group and name
        Lists.sort(libraryList, Lists.ASCENDING, libraryDeviceComparator);
    }

    /**
     * If the resource is absent, getResource returns null, opening it fails inside the URL
     * overload's try, and an empty library comes back.
     */
    public static Library loadDefaultLibrary() {
        return loadLibrary(Library.class.getResource("/library/library.txt"));
    }

    public static Library loadLibrary(File file) {
        // read library from file
        try (FileInputStream in = new FileInputStream(file)) {
            // Each byte becomes one char, so multi-byte encodings are not combined into single
            // characters.
            String fileString = "";

            for (int data = in.read(); data != -1; data = in.read()) {
                fileString += (char) data;
            }

            return new Library(fileString);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        // Reached only after a failure; the result has no devices, so generateMenuBar would build
        // only the Default menu.
        return new Library();
    }

    /**
     * Same reading and fallback as the file overload, but the bytes come from the URL's connection
     * stream.
     */
    public static Library loadLibrary(URL url) {
        // read library from url
        try (InputStream inputStream = url.openConnection().getInputStream()) {
            String libraryString = "";

            for (int data = inputStream.read(); data != -1; data = inputStream.read()) {
                libraryString += (char) data;
            }

            return new Library(libraryString);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        return new Library();
    }

    /**
     * Example: sorted devices (A,r1), (A,r2), (B,c1) give the Default menu, then menu A with r1
     * and r2 under commands "0" and "1", then menu B with c1 under command "2".
     */
    public JMenuBar generateMenuBar(ActionListener actionListener) {
        JMenu myMenu = null;
        JMenuItem myItem = null;
        int i;

        // Default components
        {
            // The four fixed items use textual commands (Wire, Ground, ProbeV, ProbeI), which
            // differ from the numeric commands given to library items.
            myMenu = new JMenu("Default");

            // Wire
            myItem = new JMenuItem("Wire");
            myItem.setActionCommand("Wire");
            myItem.addActionListener(actionListener);
            myMenu.add(myItem);

            // Ground
            myItem = new JMenuItem("Ground");
            myItem.setActionCommand("Ground");
            myItem.addActionListener(actionListener);
            myMenu.add(myItem);

            // Voltage probe
            myItem = new JMenuItem("Probe V");
            myItem.setActionCommand("ProbeV");
            myItem.addActionListener(actionListener);
            myMenu.add(myItem);

            // Current probe
            myItem = new JMenuItem("Probe I");
            myItem.setActionCommand("ProbeI");
            myItem.addActionListener(actionListener);
            myMenu.add(myItem);

            myMenuBar.add(myMenu);
        }


        // no library item exists
        if (libraryList.size() == 0) {
            // With no devices, only the Default menu is on the bar.
            return myMenuBar;
        }

        // first library item
        myMenu = new JMenu(libraryList.get(0).getGroup());
        myItem = new JMenuItem(libraryList.get(0).getName());
        myItem.setActionCommand("0");
        myItem.addActionListener(actionListener);
        myMenu.add(myItem);

        // remaining library items
        for (i = 1; i < libraryList.size(); i++) {
            // if not the same group, add current menu and create a new one
            if (libraryList.get(i).getGroup().compareTo(libraryList.get(i - 1).getGroup()) != 0) {
                // A group change closes the current menu by adding it to the bar before the next
                // one opens.
                myMenuBar.add(myMenu);
                myMenu = new JMenu(libraryList.get(i).getGroup());
            }
            myItem = new JMenuItem(libraryList.get(i).getName());
            // The index is the command so a listener can pass it straight to getDevice.
            myItem.setActionCommand("" + i);
            myItem.addActionListener(actionListener);
            myMenu.add(myItem);
        }

        // include the last group menu
        myMenuBar.add(myMenu);

        return myMenuBar;
    }

    /**
     * Returns what the entry's clone() yields rather than the stored entry itself.
     */
    public Device getDevice(int index) {
        return libraryList.get(index).clone();
    }

    /**
     * Returns the live list, not a copy, so changes through it affect later menus and getDevice.
     */
    public List<Device> getLibraryList() {
        return libraryList;
    }

    public JMenuBar getMenuBar() {
        return myMenuBar;
    }

    /**
     * Replaces the list without re-sorting it, so generateMenuBar's grouping depends on the caller
     * passing a list already ordered by group.
     */
    public void setLibraryList(List<Device> libraryList) {
        this.libraryList = libraryList;
    }

    public int size() {
        return libraryList.size();
    }

    @Override
    public String toString() {
        // One line per device, each followed by a newline, including the last.
        String libraryString = "";
        for (int i = 0; i < libraryList.size(); i++)
            libraryString += libraryList.get(i).clone().toString() + "\n";
        return libraryString;
    }
}
