/*
 * Connects Swing menus, keys and mouse events on the schematic canvas to one shared editing state:
 * the schematic, the library, the selected device index, a device loaded for placement, a
 * clipboard copy and the current file. Menu and key handlers load a device or change the
 * schematic, then canvas clicks either place the loaded device on grid cells or select an existing
 * one. Most changes end with clientImage.update(schematic, index) so the canvas redraws with the
 * selection. File handlers read a whole file into a string to build a Schematic and write
 * schematic.toString() back, while simulation handlers keep the last Analyzer so later result and
 * graph views can read it.
 */
package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Date;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileNameExtensionFilter;

import units.Analyzer;
import units.ClientImage;
import units.Device;
import units.Library;
import units.Schematic;
import units.Scope;

import utils.JImageComponent;

public class ClientListeners 
{
	/**
	 * File last loaded or saved; null means Save acts as Save As.., and when set it also gives the
	 * choosers their starting directory.
	 */
	private File				currentFile = null;
	private ClientImage			clientImage = null;
	private Library				library	    = null;
	private Schematic			schematic	= null;
	/**
	 * Set only by the Run command; while null, View Results and View Graphs report that the
	 * simulation was not run.
	 */
	private Analyzer			analyzer	= null;
	private JLabel				status		= null;
	/**
	 * Device waiting to be placed by canvas clicks; while null, left clicks select devices
	 * instead. A wire gathers several clicked cells before it is added, while other types are
	 * added on one click.
	 */
	private Device				loaded		= null;
	/**
	 * Clipboard filled by Copy and Cut; Paste clones it again, so one copy can be pasted many
	 * times.
	 */
	private Device				copied		= null;
	/**
	 * Selected device in the schematic, -1 for none; handlers check it against schematic.size()
	 * before use and reset it to -1 when the schematic is replaced or a device is removed.
	 */
	private Integer				index		= -1;
	/**
	 * Last grid cell seen by the motion listener, so the status only changes on a new cell; the
	 * click handler also overwrites these with a wire's last point.
	 */
	private int					cellX = -1, cellY = -1;
	
	/**
	 * 		<p>Creates an object to manage the components of the client.</p>
	 * 
	 * 		@param clientImage Image panel.
	 */
	public ClientListeners(ClientImage clientImage, JLabel status, Schematic schematic, Library library)
	{
		// The schematic reference is replaced by New, Open and loadFile, after which this object
		// no longer edits the instance that was passed in.
		this.clientImage = clientImage;
		this.schematic	 = schematic;
		this.library	 = library;
		this.status		 = status;
	}
	
	/* (non-Javadoc)==================================================================
	 *
	 *  Loads a schematic from the given file.
	 */
	public void loadFile(String filename)
	{
		// Holds the file text, built up one char per byte read.
		String contents = "";
		
		try
		{
			// Set before the existence check so the failure messages below can name the file.
			currentFile	= new File(filename);
			if (currentFile.exists())
			{
				RandomAccessFile file = new RandomAccessFile(currentFile, "r");
				try 
				{
					// The loop has no exit of its own; reading past the end throws, so the catch
					// below is where a normal load closes the file and builds the schematic.
					for (;;) contents += (char)file.readByte();
				} 
				catch (Exception e1) 
				{
					file.close();
					status.setText("File loaded: "+currentFile.getName()+"."); // successful load is indicated by this
					schematic	= new Schematic(contents);
					// The old selection belongs to the previous schematic, so it is cleared before
					// redrawing.
					index		= -1;
					clientImage.update(schematic, index);
				}
			}
			else
			{
				status.setText("Failed to load file: "+currentFile.getName()+". Reason: The file does not exist.");
				// Cleared so a later Save asks for a name instead of writing to a missing path.
				currentFile	= null;
			}
		}
		catch (Exception e)
		{
			// Reached when the file cannot be opened, for example if the RandomAccessFile
			// constructor fails.
			status.setText("Failed to load file: "+currentFile.getName()+". Reason: "+e.getMessage());
		}
	}
	
	/* (non-Javadoc)==================================================================
	 *
	 *  Hot Keys
	 */
	public KeyListener frameKeyListener = new KeyListener ()
	{
		public void keyPressed(KeyEvent event) 	{}
		public void keyReleased(KeyEvent event){}
		// Typed characters are compared with the key codes, which match the control characters for
		// Escape (27), Enter (10) and Delete (127); Escape exits at once without saving.
		public void keyTyped(KeyEvent event) 
		{
			Character character	= event.getKeyChar();
			if (character == KeyEvent.VK_ESCAPE)
				System.exit(0);
			else if (character == KeyEvent.VK_ENTER)
			{
				// Enter edits the selected device; the range check skips it when index is -1 or
				// stale.
				if (index >=0 && index < schematic.size())
					new DeviceSettings().showEdit(schematic.getDevice(index));	
			}
			else if (character == KeyEvent.VK_DELETE)
			{
				if (index >=0 && index < schematic.size())
				{
					schematic.removeDevice(index);
					// The removed device's index now names another device or none, so the
					// selection is cleared.
					index 	= -1;
					clientImage.update(schematic, index);
				}	
			}
			else if (character == 'w' || character == 'W')
			{
				// A wire starts with type '_' and no positions; later canvas clicks add its
				// points.
				loaded		= new Device(Character.valueOf('_'), null, null, null);
				status.setText("Loaded wire for placement.");
			}
			else if (character == 'g' || character == 'G')
			{
				loaded		= new Device(Character.valueOf('.'), null, null, "ground");
				status.setText("Loaded gound for placement.");
			}
		}};
	
	/* (non-Javadoc)==================================================================
	 *
	 *  Listen for devicemenu events
	 */
	public ActionListener DeviceMenuListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent event)
		{
			// The four named commands build built-in parts; any other command must be a decimal
			// number, which is used as a library device number.
			String	command	= event.getActionCommand();
			if (command == "Wire") 
			{
				loaded		= new Device(Character.valueOf('_'), null, null, null);
				status.setText("Loaded wire for placement.");
			}
			else if (command == "Ground") 
			{
				loaded		= new Device(Character.valueOf('.'), null, null, "ground");
				status.setText("Loaded gound for placement.");
			}
			else if (command == "ProbeI")
			{
				loaded		= new Device(Character.valueOf('^'), null, null, "probeI");
				// Both probes share type '^' and differ by the fourth constructor argument and
				// their Model Name parameter.
				loaded.addParameter("Model Name=*\"Probe Current\"");
				status.setText("Loaded current probe for placement.");
			}
			else if (command == "ProbeV")
			{
				loaded		= new Device(Character.valueOf('^'), null, null, "probeV");
				loaded.addParameter("Model Name=*\"Probe Voltage\"");
				status.setText("Loaded voltage probe for placement.");
			}
			else
			{
				Integer number	= Integer.valueOf(command);
				loaded			= library.getDevice(number);
				status.setText("Loaded "+loaded.toReducedString()+" for placement.");
			}
		}
	};
	
	/* (non-Javadoc)==================================================================
	 *
	 *  Listen for editmenu events
	 */
	public ActionListener editMenuListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e) 
		{
			String command = e.getActionCommand();
			// Cut is Copy followed by removal of the selected device.
			if (command == "Copy" || command == "Cut")
			{
				if (index >=0 && index < schematic.size())
				{
					// The clipboard holds a clone taken at copy time rather than the schematic's
					// own entry.
					copied	= schematic.getDevice(index).clone();
					status.setText(command+": "+copied.toReducedString());
					if (command == "Cut")
					{
						schematic.removeDevice(index);
						index 	= -1;
						clientImage.update(schematic, index);
					}
				}
				else
					status.setText("No device selected to "+command.toLowerCase()+".");
			}
			else if (command == "Paste")
			{
				if (copied != null)
				{
					// The copy loses its positions, so the next click places it as a new device.
					loaded	= copied.clone();
					loaded.setPosition(null);
					status.setText("Loaded "+loaded.toReducedString()+" for placement.");
				}
				else
					status.setText("Nothing copied to paste.");
			}
			else
				System.out.println(this.getClass()+"\""+e.getActionCommand()+"\"");
		}
	};
	
	/* (non-Javadoc)==================================================================
	 *
	 *  Listen for filemenu events
	 */
	public ActionListener fileMenuListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent event)
		{
			String command = event.getActionCommand();
			
			// Rewriting the command lets the chained ifs below fall through to the Save As..
			// branch when no file has been chosen yet.
			if (command == "Save" && currentFile==null)
				command = "Save As..";
			
			if (command == "New")
			{
				// A fresh schematic has no file, so currentFile is cleared and the next Save
				// prompts for a name.
				schematic	= new Schematic();
				index		= -1;
				clientImage.update(schematic, index);
				status.setText("Created new schematic.");
				currentFile = null;
			}
			else if (command == "Open")
			{
				try
				{
					JFileChooser		chooser = new JFileChooser();
					FileNameExtensionFilter filter	= new FileNameExtensionFilter("Schematic File", "sch");
					
					chooser.setFileFilter(filter);
					chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
					// When currentFile is a file rather than a directory, JFileChooser opens in
					// its parent directory.
					if(currentFile!=null)
						chooser.setCurrentDirectory(currentFile);
					
					int returnVal = chooser.showOpenDialog(null);
					if (returnVal == JFileChooser.APPROVE_OPTION) 
					{
						// The selection becomes the current file even when the load below fails.
						currentFile	= chooser.getSelectedFile();
						String contents = "";
						if (currentFile.exists())
						{
							try 
							{
								RandomAccessFile file = new RandomAccessFile(currentFile, "r");
								try 
								{
									// Same end-of-file-by-exception read as in loadFile.
									for (;;) contents += (char)file.readByte();
								} 
								catch (Exception e1) 
								{
									file.close();
									status.setText("File loaded: "+currentFile.getName()+"."); // successful load is indicated by this
									schematic	= new Schematic(contents);
									index		= -1;
									clientImage.update(schematic, index);
								}
							} 
							catch (Exception e) 
							{
								status.setText("Failed to load file: "+currentFile.getName()+". Reason: "+e.getMessage());
							}
						}
						else
						{
							status.setText("Failed to open:"+currentFile.getName()+" (file does not exist)");
						}
					} 
				}
				catch (Exception exception)
				{
					exception.printStackTrace();
				}
			}
			else if (command == "Save") 
			{
				try 
				{
					// The file is emptied once open because opening with "rw" does not truncate it.
					// Without this, a shorter schematic would leave the old file's tail in place.
					RandomAccessFile file = new RandomAccessFile(currentFile, "rw");
					file.setLength(0);
					// writeBytes writes only the low byte of each char of the schematic text.
					file.writeBytes(schematic.toString());
					file.close();
					// The length is read after close, so it reports the bytes just written.
					status.setText("File saved:"+currentFile.getName()+" "+currentFile.length()+" bytes");
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					status.setText("Failed to save file :"+currentFile.getName()+" Reason:"+e.getMessage());
				}
			}
			else if (command == "Save As..")
			{
				JFileChooser		chooser = new JFileChooser();
				FileNameExtensionFilter filter	= new FileNameExtensionFilter("Schematic File", "sch");
				
				chooser.setFileFilter(filter);
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				if(currentFile!=null)
					chooser.setCurrentDirectory(currentFile);
				
				int returnVal = chooser.showSaveDialog(null);
				if (returnVal == JFileChooser.APPROVE_OPTION) 
				{
					currentFile	= chooser.getSelectedFile();
					// With the .sch filter active, a name the filter rejects gets the extension
					// appended, so "circuit" becomes "circuit.sch" while "circuit.sch" is kept;
					// under another filter the name stays as typed.
					if(chooser.getFileFilter().getDescription().equalsIgnoreCase("Schematic File"))
					{
						if(!chooser.getFileFilter().accept(currentFile))
								currentFile = new File(currentFile.getAbsolutePath()+".sch");	
					}
					try 
					{
						RandomAccessFile file = new RandomAccessFile(currentFile, "rw");
						file.setLength(0);
						file.writeBytes(schematic.toString());
						file.close();
						status.setText("File saved:"+currentFile.getName()+" "+currentFile.length()+" bytes");
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
						status.setText("Failed to save file :"+currentFile.getName()+" Reason:"+e.getMessage());
					}
				}
				else
				{
					// Cancelling the dialog writes nothing and only resets the status.
					status.setText("Ready.");
				}
			}
			else if (command == "Exit") 
			{
				// Exits without saving or asking.
				System.exit(0);
			}
			else
			{
				System.out.println(this.getClass()+"\""+event.getActionCommand()+"\"");
			}
		}
	};
	
	/* (non-Javadoc)==================================================================
	 *
	 *  Listen for simulationmenu events
	 */
	public ActionListener simulationMenuListener = new ActionListener() 
	{
		public void actionPerformed(ActionEvent event) 
		{
			String command = event.getActionCommand();
			if (command == "Run") 
			{
				try 
				{
					// Time starts as minus the start in milliseconds and the end is added later,
					// so a start of 1000 and an end of 1250 give 250 ms.
					long time = 0;
					time -= new Date().getTime();
					status.setText("Running simulation ...");
					// Each run replaces the stored analyzer, so the result and graph views always
					// show the latest run.
					analyzer 	= new Analyzer(schematic);
					analyzer.analysis(Analyzer.ANALYSIS_TRANSIENT);
					time += new Date().getTime();
					status.setText("Running simulation ... completed ["+time+" ms] ");
				}
				catch (Exception e)
				{
					// Concatenating with an empty string turns a null message into the text
					// "null", so the dialog always gets a string.
					String error	= new String()+e.getMessage();
					e.printStackTrace();
					JOptionPane.showMessageDialog(null, error, "Error Running Simulation", JOptionPane.ERROR_MESSAGE);
					status.setText("Ready.");
				}
			}
			else if (command == "View Results") 
			{
                try 
				{
				    long    time = 0;
				    time    -= new Date().getTime();
					status.setText("Loading simulation results ...");
					String results	= null;
					if (analyzer==null) 
						throw new Exception ("Simulation was not run.");
					// A null result from the analyzer is turned into an exception so the same
					// catch shows the error dialog.
					if ((results=analyzer.getResults(15))==null)
						throw new Exception ("Results could not be loaded.");
					time	+= new Date().getTime();
					status.setText("Loaded simulation results. ["+time+" ms] ");
					JTextArea 		ta = new JTextArea();
					ta.setFont(new Font("Monospaced", Font.PLAIN, 10));
					ta.setText(results);
					JScrollPane 	sp = new JScrollPane(ta, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS); 
					sp.setPreferredSize(new Dimension(400, 300));
					JOptionPane.showMessageDialog(null, sp, "Simulation Results.", JOptionPane.PLAIN_MESSAGE);
					status.setText("Ready.");
				} 
				catch (Exception e) 
				{
					JOptionPane.showMessageDialog(null, e.getMessage(), "Error Loading Results", JOptionPane.ERROR_MESSAGE);
					status.setText("Ready.");
				}
			}
			else if (command == "View Graphs")
			{
				try
				{
				    long    time = 0;
				    time -= new Date().getTime();
				    status.setText("Loading simulation graphs ...");
				    if (analyzer==null)
				    	throw new Exception("Simulation was not run.");
					// Reading results[0] below needs at least one row; an empty array throws, and
					// the catch shows that as an error dialog.
					double results[][] = analyzer.getResults();
					if (results==null)
						throw new Exception ("Results could not be loaded.");
					time += new Date().getTime();
					status.setText("Loading simulation results ... done ["+time+" ms] ");
					
					JPanel panel = new JPanel();
					panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS)); 
					JImageComponent component = new JImageComponent(400, 300, BufferedImage.TYPE_INT_RGB);
					JPanel infopanel = new JPanel();
					infopanel.setLayout(new FlowLayout(FlowLayout.LEFT));
					JLabel label = new JLabel();
					
					// The scope draws straight into the component's image: clear to white, then a
					// gray grid, then black traces, so traces lie on top of the grid.
					Scope scope = new Scope(results, component.getBufferedImage());
					scope.clearScope(new Color(255,255,255));
					scope.drawGrid(new Color(128,128,128));
					// Traces are drawn for columns 1 and up of the result rows; column 0 is not
					// drawn as a trace.
					for (int i=1; i<results[0].length;i++)
						scope.drawResults(i, new Color(0,0,0));
					// The label shows the ranges the scope computed from the results.
					label.setText("Time:("+scope.getMinTime()+","+scope.getMaxTime()+") "+"Value:("+scope.getMinValue()+","+scope.getMaxValue()+")");
					infopanel.add(label);
					
					panel.add(component);
					panel.add(infopanel);
					JOptionPane.showMessageDialog(null, panel, "Simulation Graphs.", JOptionPane.PLAIN_MESSAGE);
					status.setText("Ready.");
				}
				catch (Exception e)
				{
					JOptionPane.showMessageDialog(null, e.getMessage(), "Error Loading Results", JOptionPane.ERROR_MESSAGE);
					status.setText("Ready.");
				}				
			}
			else if (command == "View NetList")
			{
				try
				{
					status.setText("Creating Net list ...");
					// A local analyzer hides the field, so building a net list leaves the last
					// Run's results in place.
					Analyzer analyzer = new Analyzer(schematic);
					analyzer.analysis(Analyzer.ANALYSIS_NET_LIST);
					JTextArea 		ta = new JTextArea(analyzer.getNetList(), 30, 80);
					ta.setFont(new Font("Monospaced", Font.PLAIN, 10));
					ta.setTabSize(15);
					JScrollPane 	sp = new JScrollPane(ta, 
							JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
							JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS); 
					JOptionPane.showMessageDialog(null, sp, "List of devices in schematic.", JOptionPane.PLAIN_MESSAGE);
					status.setText("Ready.");
				}
				catch (Exception e)
				{
					JOptionPane.showMessageDialog(null, e.getMessage(), "Error Creating NetList.", JOptionPane.ERROR_MESSAGE);
					status.setText("Ready.");
				}
			}
			else if (command == "View Devices")
			{
				// Tabs in the schematic text are replaced by two spaces before display.
				JTextArea 		ta = new JTextArea(schematic.toString().replaceAll("\t", "  "), 30, 80);
				ta.setFont(new Font("Monospaced", Font.PLAIN, 10));
				ta.setTabSize(15);
				JScrollPane 	sp = new JScrollPane(ta, 
						JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
						JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS); 
				JOptionPane.showMessageDialog(null, sp, "List of devices in schematic.", JOptionPane.PLAIN_MESSAGE);
			}
			else if (command == "View Library")
			{
				JTextArea 		ta = new JTextArea(library.toString().replaceAll("\t", "  "), 30, 80);
				ta.setFont(new Font("Monospaced", Font.PLAIN, 10));
				ta.setTabSize(15);
				JScrollPane 	sp = new JScrollPane(ta, 
						JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
						JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS); 
				JOptionPane.showMessageDialog(null, sp, "List of devices in library.", JOptionPane.PLAIN_MESSAGE);
			}
			else if (command == "Settings") 
			{
				SimulationSettings settings	= new SimulationSettings();
				// The settings dialog works on the current schematic instance.
				settings.showSetup(schematic);
			}
			else
			{
				System.out.println("ClientListener.simulationMenuListener \""+command+"\"");
			}
		}
	};
	
	/** 
	 *  Listen for help menu events.
	 */
	public ActionListener helpMenuListener = new ActionListener ()
	{
		public void actionPerformed(ActionEvent event)
		{
			String command = event.getActionCommand();
			
			// Help commands are matched without regard to case.
			if (command.equalsIgnoreCase("Read Me"))
			{
				JFrame 		frame = new JFrame ("ElectroMimic Read Me File.");
				JEditorPane pane = new JEditorPane ("text/html", "Error: Could not load file.");
				pane.setEditable(false);
				try 	
				{
					// The page comes from the classpath; if it is missing, the stream is null, the
					// read throws, and the catch shows the exception message in the pane.
					InputStream filein = ClientListeners.class.getResourceAsStream("/gui/ReadMe.html");
					byte[] input = filein.readAllBytes();
					filein.close();
					// The bytes are decoded with the platform's default charset.
					String result = new String(input);
					// Each <r1> marker in the page becomes an image tag pointing at the logo
					// resource's URL.
					result = result.replaceAll("<r1>", "<img src=\""+ClientListeners.class.getResource("/images/gui/program_logo.png")+"\">");
					pane.setText(result);
				}
				catch (Exception e)
				{
					pane.setText(e.getMessage());
				}
				JScrollPane scrollpane = new JScrollPane(pane);
				scrollpane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
				scrollpane.setPreferredSize(new Dimension(400,300));
				scrollpane.setMinimumSize(new Dimension(10,10));
				frame.add(scrollpane);
				frame.setAlwaysOnTop(true);
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				
				// Packing first gives the frame its size, which the centering uses: on a 1920x1080
				// screen a 416x339 frame goes to (752, 370).
				frame.pack();
				Rectangle maxBounds;
				GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
				maxBounds = ge.getDefaultScreenDevice().getDefaultConfiguration().getBounds();
				frame.setLocation((maxBounds.width-frame.getBounds().width)/2, (maxBounds.height-frame.getBounds().height)/2);
				frame.setVisible(true);
			}
			else if (command.equalsIgnoreCase("About"))
			{
				// JOptionPane renders a message string that starts with <html> as HTML.
				String html  = "<html><body>";
				html += "<b><font size=4>ElectroMimic</font></b><br>";
				html += "<i>Electronic Circuit Simulator</i><br>";
				html += "<br>";
				html += "<b>Version:</b><br>";
				html += Version.number+" ("+Version.date+")<br>";
				html += "<br>";
				html += "<b>Credits:</b><br>";
				html += "Icons from Icon Artist's \u201cCrystal\u201d project<br>";
				html += "Circuit element graphics, programming <br>";
				html += "and development by Project Author <br>";
				html += "<br>";
				html += "<b>http://project-site.example</b><br>";
				html	+= "projected hosted by SourceForge.net";
				html += "</body></html>";
				
				ImageIcon icon = null;
				try
				{
					// Any failure to load the logo leaves icon null, and the dialog then uses the
					// default information icon.
					icon = new ImageIcon(ClientListeners.class.getResource("/images/gui/program_logo.png"));
				}
				catch (Exception e) {}
				// The options array replaces the YES/NO buttons with one OK button.
				String buttons[]	= {"OK"};
				JOptionPane.showOptionDialog(null, html,  "ElectroMimic Simulator.", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, icon, buttons, null);
			}
			else
			{
				System.out.println("ClientListener.helpMenuListener \""+event.getActionCommand()+"\"");
			}
		}
	};
	
	/* (non-Javadoc)==================================================================
	 *
	 *  The mouse motion listener carries the little update to the status bar.	
	 */
	public MouseMotionListener imageMouseMotionListener = new MouseMotionListener()
	{
		public void mouseDragged(MouseEvent e) 
		{
		}

		public void mouseMoved(MouseEvent e) 
		{
			// Integer division maps pixels to grid cells; with a grid size of 10, x = 57 would be
			// cell 5.
			Point point = e.getPoint();				
			if		(point.x/ClientImage.GRID_X != cellX ||
					point.y/ClientImage.GRID_Y != cellY)
			{
				cellX = point.x/ClientImage.GRID_X;
				cellY = point.y/ClientImage.GRID_Y;
				String text = status.getText();
				// A previous " (x,y)" suffix is cut off before the new one is added, so "Ready.
				// (3,4)" becomes "Ready. (5,4)"; the check skips a " (" at position 0.
				int index = text.indexOf(" (");
				if (index > 0)
					text = text.substring(0, index);
				text = text.concat(" ("+cellX+","+cellY+")");
				status.setText(text);		
			}
		}	
	};

	/* (non-Javadoc)==================================================================
	 *
	 *  Mouse events carry most of the interactions.
	 */
	public MouseListener imageMouseListener = new MouseListener()
	{
		public void mouseClicked(MouseEvent event) 
		{
			// Left single clicks place or select, left double clicks end a wire, and other left
			// clicks edit the selection; the middle and right buttons clear the highlight.
			int click		= event.getClickCount();
			int x = event.getX();
			int y = event.getY();
			if(event.getButton()==MouseEvent.BUTTON1)		
			{
				if (click == 1) // single click event
				{
					if(loaded!=null) // placing a loaded device
					{
						// For a wire, the clicked cell is compared with the wire's last point, and
						// clicking that same cell again ends the wire.
						if (loaded.getType() == '_')
						{
							if (loaded.getPositionCount() > 0)
							{
								Point point	= loaded.getPosition(loaded.getPositionCount()-1);
								cellX = point.x;
								cellY = point.y;
							}
							else
							{
								// With no points yet, -1 can never match a clicked cell, so the
								// first click always adds a point.
								cellX = -1; cellY = -1;
							}
							if (cellX == x/ClientImage.GRID_X && cellY == y/ClientImage.GRID_Y)
							{
								// A wire needs at least two points; a one-point wire is dropped.
								if (loaded.getPositionCount() > 1)
								{
									status.setText("Wire sent to schematic: "+loaded.toReducedString());
									schematic.addDevice(loaded);
									clientImage.update(schematic, index);
								}
								else
								{
									status.setText("Wire deselected (cannot be on a point).");
								}
								loaded = null;
							}
							else
							{
								// Clicking a new cell appends it and previews the unfinished wire
								// on the canvas.
								loaded.addPosition(x/ClientImage.GRID_X, y/ClientImage.GRID_Y);
								status.setText("Wire updated: "+loaded.toReducedString());				
								clientImage.drawDevice(loaded, true);						
							}
						}
						else // finishing another type 
						{
							// Other device types take their position from this one click and go
							// into the schematic at once.
							loaded.addPosition(x/ClientImage.GRID_X, y/ClientImage.GRID_Y);
							status.setText("Device added: "+loaded.toReducedString());
							schematic.addDevice(loaded);
							loaded = null;
							clientImage.update(schematic, index);
						}
					}
					else
					{
						status.setText("Searching for device at : "+x+','+y+"...");
						// The current index is passed along, and the returned index becomes the
						// selection; a negative result means nothing was found.
						index	= schematic.nextDeviceAt(x, y, index);
						if (index < 0)
						{
							status.setText("Ready.");
						}
						else
						{
							status.setText("Selected Type: "+schematic.getDevice(index).getType());
						}
						clientImage.update(schematic, index);
					}
				}
				else if (click == 2 && loaded!=null)
				{
					// Swing delivers the first click of a double click as a single click, so a
					// wire point at the clicked cell is added before this runs; clicks at (2,3)
					// then a double click at (6,3) send a two-point wire.
					if (loaded.getType() == '_')
					{
						if (loaded.getPositionCount() > 1)
						{
							status.setText("Wire sent to schematic: "+loaded.toReducedString());
							schematic.addDevice(loaded);
							clientImage.update(schematic, index);
						}
						else
						{
							status.setText("Wire deselected (cannot be on a point).");
						}
						loaded = null;
					}
					else	
					{
						status.setText("Invalid double-click for: "+loaded.toReducedString());
						loaded = null;
					}
				}
				else
				{
					// Reached by double clicks with nothing loaded and by triple or later clicks;
					// a double click on a device therefore selects it first and then opens its
					// editor.
					if (index >=0 && index < schematic.size())
						new DeviceSettings().showEdit(schematic.getDevice(index));	
				}
			}
			else if (event.getButton()==MouseEvent.BUTTON2)
			{
				// Only the drawing gets -1; the index field keeps its value, so Enter and Delete
				// still act on the old selection.
				clientImage.update(schematic, -1);
				status.setText("Middle button pressed. Ready.");
			}
			else if (event.getButton()==MouseEvent.BUTTON3)
			{
				// Right click clears the selection, redrawing only if there was one.
				if (index!=-1)
				{				
					index = -1;				
					clientImage.update(schematic, index);
				}
				status.setText("Ready.");
			}
			else
			{
				status.setText("Unknown button: "+event.getButton());
			}
		}
		
		public void mouseEntered(MouseEvent event) 
		{
			
		}
		
		public void mouseExited(MouseEvent event) 
		{
			
		}
		
		public void mousePressed(MouseEvent event) 
		{
			
		}
		
		public void mouseReleased(MouseEvent event) 
		{
			
		}	
	};
}
