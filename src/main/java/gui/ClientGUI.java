package gui;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import units.ClientImage;
import units.Library;
import units.Schematic;

/**
 * Builds the main window top to bottom: the two menu bars, the scrollable schematic image and the
 * status bar. It then opens any file given on the command line.
 */
public class ClientGUI
{
	public static void main(String[] args)
	{
		//	Set the look and feel of the GUI to match the OS.
		try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
		catch (Exception e) { e.printStackTrace(); }
		
		//	Library, schematic and drawing area.
		Library library = Library.loadLibrary(ClientGUI.class.getResource("/library/library.txt"));
		Schematic schematic = new Schematic();
		ClientImage clientImage = new ClientImage(40, 30);
		
		//	Setup the status label component.
		JLabel statusLabel = new JLabel("Ready.");
		statusLabel.setBorder(BorderFactory.createEmptyBorder());
		statusLabel.setFont(new Font("SansSerif", Font.PLAIN, 9));
		JPanel statusPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 2));
		statusPanel.setBorder(BorderFactory.createEtchedBorder());
		statusPanel.add(statusLabel);
		
		//	Instantiate the object responsible for all of the action listeners.
		ClientListeners clientListeners = new ClientListeners(clientImage, statusLabel, schematic, library);
		
		//	Make the frame, i.e. main GUI window.
		JFrame frame = new JFrame("ElectroMimic Simulator.");
		// Applies the look and feel set above to this frame's components.
		SwingUtilities.updateComponentTreeUI(frame);

		//	Set the program icon.
		ImageIcon myIcon = null;
		// A missing icon makes getResource return null, and ImageIcon then throws. The error is
		// ignored and the frame keeps the default icon.
		try
		{
			myIcon = new ImageIcon(ClientGUI.class.getResource("/images/gui/program_icon.png"));
			frame.setIconImage(myIcon.getImage());
		}
		catch (Exception e) {}
		
		//	Make the menu bar; null entries become separators.
		JMenuBar menuBar = new JMenuBar();
		menuBar.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 1));
		// Each item's action command is its label text, so this text is what the shared menu
		// listener receives.
		JMenuItem[] menuFiles = {
			menuItem("New"		, 'n', "file_new.png"				),
			menuItem("Open"		, 'o', "file_open.png"				),
			null,
			menuItem("Save As..", 'a', "file_saveas.png"	, "ctrl shift pressed S"	),
			menuItem("Save"		, 's', "file_save.png"		, "ctrl pressed S"	),
			null,
			menuItem("Exit"		, 'x', "file_exit.png"				)
		};
		menuBar.add(generateMenu("File"		, 'f', menuFiles	, clientListeners.fileMenuListener	));

		JMenuItem[] menuEdits = {
			menuItem("Copy"		, 'c', "edit_copy.png"		, "control pressed C"),
			null,
			menuItem("Cut"		, 'u', "edit_cut.png"		, "control pressed X"),
			menuItem("Paste"	, 'p', "edit_paste.png"		, "control pressed V")
		};
		menuBar.add(generateMenu("Edit"		, 'e', menuEdits	, clientListeners.editMenuListener	));

		JMenuItem[] menuSimulations = {
			menuItem("Run"				, 'r', "sim_run.png"		, "F7"),
			null,
			menuItem("View Results"		, 's', "sim_graphs.png"		, "F6"),
			menuItem("View Graphs"		, 'g', "sim_graphs.png"		, "F8"),
			menuItem("View NetList"		, 'n', "sim_list.png"),
			menuItem("View Devices"		, 'c', "sim_list.png"),
			menuItem("View Library"		, 'l', "sim_list.png"),
			null,
			menuItem("Settings"			, 'e', "sim_settings.png"),
		};
		menuBar.add(generateMenu("Simulation", 'i', menuSimulations, clientListeners.simulationMenuListener));

		JMenuItem[] menuHelps = {
			menuItem("Read Me"	, 'r', "help_readme.png"	, "pressed F1"),
			null,
			menuItem("About"	, 'a', "help_info.png"		)
		};
		menuBar.add(generateMenu("Help"		, 'h', menuHelps	, clientListeners.helpMenuListener	));
		
		//	Device menu bar generated from the library.
		JMenuBar deviceBar = library.generateMenuBar(clientListeners.DeviceMenuListener);
		
		// Uses the same left-aligned flow as the main menu bar so both rows line up.
		deviceBar.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 1));
		JPanel menuPanel = new JPanel();
		// Stacks the main menu bar above the device bar.
		menuPanel.setLayout(new BoxLayout(menuPanel, BoxLayout.PAGE_AXIS));
		menuBar.setBorder(BorderFactory.createEtchedBorder());
		deviceBar.setBorder(BorderFactory.createEtchedBorder());
		menuPanel.setBorder(BorderFactory.createEmptyBorder());
		menuPanel.add(menuBar);
		menuPanel.add(deviceBar);

		//	Register the mouse listeners of the image component.
		clientImage.getImageComponent().addMouseListener(clientListeners.imageMouseListener);
		clientImage.getImageComponent().addMouseMotionListener(clientListeners.imageMouseMotionListener);
		
		//	Set scroll pane for the image.
		JScrollPane schematicPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		schematicPane.setBorder(BorderFactory.createEtchedBorder());
		schematicPane.setViewportView(clientImage.getImageComponent());

		//	Register key listener.
		frame.addKeyListener(clientListeners.frameKeyListener);
		
		//	Setup frame properties.
		frame.setLayout(new BoxLayout(frame.getContentPane(), BoxLayout.PAGE_AXIS));
		frame.add(menuPanel);
		frame.add(schematicPane);
		frame.add(statusPanel);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setResizable(false);
		// Packing after all components are added fixes the size, because the frame cannot be
		// resized later.
		frame.pack();

//		Center the GUI in the screen.
		Rectangle screenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
		
		// Centers using the packed size, e.g. a 1920x1080 screen and an 800x600 frame give (560,
		// 240). A frame larger than the screen gets negative coordinates.
		frame.setLocation((screenBounds.width - frame.getBounds().width)/2, (screenBounds.height - frame.getBounds().height)/2);
		// The window is shown before the command line file is loaded, so loading happens with the
		// GUI already visible.
		frame.setVisible(true);
		
		//	Load the file given as command line arguments, joined together.
		if (args != null && args.length > 0)
		{
			// Arguments are joined with spaces, so an unquoted path split into "My" and
			// "Circuit.sch" becomes "My Circuit.sch" again.
			String input = "";
			
			for (int i = 0; i < args.length; i++)
				input = input + (i > 0 ? " " : "") + args[i];

			clientListeners.loadFile(input);
		}
	}
	
	//	Generate given array of menu items under main menu item with the same given action listener
	private static JMenu generateMenu(String name, char mnemonic, final JMenuItem[] menuItems, ActionListener actionListener)
	{
		JMenu mainMenu = new JMenu(name);
		mainMenu.setMnemonic(mnemonic);
		mainMenu.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 50));
		
		for (JMenuItem item: menuItems)
		{
			if (item != null)
			{
				item.addActionListener(actionListener);
				mainMenu.add(item);
			}
			else
				mainMenu.addSeparator();
		}
		
		return mainMenu;
	}
	
	//	Generate a single menu item.
	private static JMenuItem menuItem(String name, char mnemonic, String imageName)
	{
		JMenuItem item = new JMenuItem();
		item.setMnemonic(mnemonic);
		item.setActionCommand(name);
		item.setText(name);
		
		try
		{
			ImageIcon imageIcon = new ImageIcon(ClientGUI.class.getResource("/images/gui/" + imageName));
			item.setIcon(imageIcon);
		}
		catch (Exception exception) { exception.printStackTrace(); }
		
		return item;
	}

	//	Generate a single menu item with a keyboard shortcut.
	private static JMenuItem menuItem(String name, char mnemonic, String imageName, String keyShortcut)
	{
		JMenuItem item = new JMenuItem();
		item.setMnemonic(mnemonic);
		item.setActionCommand(name);
		item.setText(name);
		item.setAccelerator(KeyStroke.getKeyStroke(keyShortcut));
		
		try
		{
			ImageIcon imageIcon = new ImageIcon(ClientGUI.class.getResource("/images/gui/" + imageName));
			item.setIcon(imageIcon);
		}
		catch (Exception exception) { exception.printStackTrace(); }
		
		return item;
	}
}
