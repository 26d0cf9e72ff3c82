/*
 * Shows a window for editing a schematic's start time, end time and maximum time step. showSetup
 * reads those three parameters from the schematic's settings device, if it has one, into instance
 * strings and shows them in text fields. Save copies the field text back into the strings, builds
 * a new settings device from them and adds it to the schematic. Cancel closes the window without
 * changing the schematic. The listeners use the frame, fields and schematic stored by showSetup,
 * so showSetup must run first.
 */
package gui;

import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import units.Device;
import units.Schematic;

//	This class launches the frame that allows the user to change the
//		simulation settings of a schematic.
public class SimulationSettings
{
	private JFrame frame = null;
	private JTextField fieldStartTime = null;
	private JTextField fieldEndTime = null;
	private JTextField fieldMaxStep = null;
	private Schematic schematic;
	
	/**
	 * These hold the last values read or saved by this object and are shown when the window opens.
	 */
	private String
		startTime = "",
		endTime = "",
		maximumTimeStep = "";
	
	//	Bring up the simulation settings of the given schematic.
	public void showSetup(Schematic schematic)
	{
		frame = new JFrame("Simulation Settings.");
		
		//	Set the program icon.
		try
		{
			ImageIcon myIcon = new ImageIcon(SimulationSettings.class.getResource("/images/gui/program_icon.png"));
			frame.setIconImage(myIcon.getImage());
		}
		catch (Exception e) {}
		
		this.schematic = schematic;
		Device settings = this.schematic.getSettings();
		
		// When the schematic has no settings device, the three strings keep their earlier values,
		// which start out empty on first use.
		if (settings != null)
		{
			startTime = settings.getParameter("Start Time");
			endTime = settings.getParameter("End Time");
			maximumTimeStep = settings.getParameter("Maximum Time Step");
		}
		
		// The local settings reference is not used after this point.
		settings = null;
		fieldStartTime = new JTextField(25);
		fieldEndTime = new JTextField(25);
		fieldMaxStep = new JTextField(25);
		JPanel	fieldPanel = new JPanel(),
				buttonPanel = new JPanel();
		
		JButton	buttonSave = new JButton("Save"),
				buttonCancel = new JButton("Cancel");
		
		buttonSave.addActionListener(saveButtonActionListener);
		buttonCancel.addActionListener(cancelButtonActionListener);

		fieldStartTime.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Starting Time (seconds)."));
		fieldStartTime.setText(startTime);
		fieldEndTime.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Ending Time (seconds)."));
		fieldEndTime.setText(endTime);
		fieldMaxStep.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Maximum Time Step (seconds)."));
		fieldMaxStep.setText(maximumTimeStep);
		
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 2));
		buttonPanel.add(buttonSave);
		buttonPanel.add(buttonCancel);

		// A grid of three rows and one column gives the three fields equal height.
		fieldPanel.setLayout(new GridLayout(3, 1));
		fieldPanel.add(fieldStartTime);
		fieldPanel.add(fieldEndTime);
		fieldPanel.add(fieldMaxStep);

		frame.setLayout(new BoxLayout(frame.getContentPane(), BoxLayout.PAGE_AXIS));

		frame.add(fieldPanel);
		frame.add(buttonPanel);

		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		frame.pack();
		
//		Center the frame in the screen.
		Rectangle screenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
		frame.setLocation((screenBounds.width - frame.getBounds().width)/2, (screenBounds.height - frame.getBounds().height)/2);
		
		frame.setAlwaysOnTop(true);
		frame.setVisible(true);
	}

	//	Action listener for the save button.
	private ActionListener saveButtonActionListener = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent event)
		{
			startTime = fieldStartTime.getText();
			endTime = fieldEndTime.getText();
			maximumTimeStep = fieldMaxStep.getText();

			//	Settings are stored in the schematic as a device of type '!'.
			Device device = new Device();
			device.setType('!');
			// The parameter names match the ones showSetup reads, so values saved here are found
			// the next time the window opens; the text is stored exactly as typed, with no numeric
			// check.
			device.addParameter("Start Time=\"" + startTime + "\"");
			device.addParameter("End Time=\"" + endTime + "\"");
			device.addParameter("Maximum Time Step=\"" + maximumTimeStep + "\"");
			// A new device is added on every Save.
			schematic.addDevice(device);
			
			frame.removeAll();
			frame.dispose();
		}
	};
	
	//	Action listener for the cancel button.
	private ActionListener cancelButtonActionListener = new ActionListener ()
	{
		@Override
		public void actionPerformed(ActionEvent e) { frame.dispose(); }
	};
}
