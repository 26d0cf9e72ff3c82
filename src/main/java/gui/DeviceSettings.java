/*
 * Shows a window for editing one device's parameters and writes the edited values back to that
 * device. showEdit builds the window and stores the device, the parameter names and their text
 * fields in instance fields. The Save and Cancel listeners read that state, so showEdit must run
 * before either button is used, and each later call replaces the state. Type, group and name are
 * shown read-only, and locked parameters get read-only fields that Save skips.
 */
package gui;

import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import units.Device;

//	This class launches the frame that allows the user to change a device's
//		settings (parameters).
public class DeviceSettings
{
	private JFrame frame = null;
	private String[] fieldTitles = null;
	private JTextField[] fieldContents = null;
	private Device device = null;
	
	//	Bring up a Device Settings and display the input value.
	public void showEdit(Device device)
	{
		frame = new JFrame("Device Settings.");
		
		//	Set the program icon.
		try
		{
			ImageIcon myIcon = new ImageIcon(DeviceSettings.class.getResource("/images/gui/program_icon.png"));
			frame.setIconImage(myIcon.getImage());
		}
		catch (Exception e) {}
		
		this.device = device;
		JPanel fieldPanel = new JPanel();
		fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.PAGE_AXIS));
		// String concatenation turns the type value into text for the field.
		JTextField fieldType	= new JTextField("" + device.getType(), 25);
		JTextField fieldGroup	= new JTextField(device.getGroup(), 25);
		JTextField fieldName	= new JTextField(device.getName(), 25);
		
		fieldType.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Device Type"));
		fieldType.setEditable(false);
		fieldType.setFocusable(false);
		fieldPanel.add(fieldType);
		fieldGroup.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Device Group"));
		fieldGroup.setEditable(false);
		fieldGroup.setFocusable(false);
		fieldPanel.add(fieldGroup);
		fieldName.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Device Name"));
		fieldName.setEditable(false);
		fieldName.setFocusable(false);
		fieldPanel.add(fieldName);

		// Both arrays are sized by the parameter count so that index i of a title and index i of a
		// field refer to the same parameter; a device with no parameters gets empty arrays, and
		// Save then writes nothing.
		fieldTitles = new String[device.getParameterCount()];
		fieldContents = new JTextField[device.getParameterCount()];
		
		for (int i = 0; i < fieldTitles.length; i++)
		{
			String parameter = device.getParameter(i);
			
			fieldTitles[i] = Device.getParameterName (parameter);
			fieldContents[i] = new JTextField(Device.getParameterContent(parameter), 25);
				fieldContents[i].setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), fieldTitles[i]));
				
				// Locked parameters are shown but cannot be edited, and because Save only writes
				// fields that are editable, their values are never written back.
				if (Device.isParameterLocked(parameter))
				{
					fieldContents[i].setEditable(false);
					fieldContents[i].setFocusable(false);
				}
			fieldPanel.add(fieldContents[i]);
		}
		
		JPanel	buttonPanel = new JPanel();
		JButton	buttonSave	= new JButton("Save"),
				buttonCancel = new JButton("Cancel");

		// Typed keys that reach the frame are printed to standard output; pressed and released
		// keys are ignored.
		frame.addKeyListener(new KeyListener ()
		{
			@Override
			public void keyPressed(KeyEvent e) { }
			@Override
			public void keyReleased(KeyEvent e) { }
			@Override
			public void keyTyped(KeyEvent e) { System.out.println(e); }
			
		});
		buttonSave.addActionListener(saveButtonActionListener);
		buttonCancel.addActionListener(cancelButtonActionListener);
		
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 2, 2));
		buttonPanel.add(buttonSave);
		buttonPanel.add(buttonCancel);

		frame.setLayout(new BoxLayout(frame.getContentPane(), BoxLayout.PAGE_AXIS));

		frame.add(fieldPanel);
		frame.add(buttonPanel);

		// Closing the window with its title bar disposes only this window and writes no edits
		// back.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		frame.pack();
		
//		Center the frame in the screen.
		Rectangle screenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
		// The window is centred by halving the leftover space, so a 400 pixel wide frame on a 1920
		// pixel screen is placed at x = (1920 - 400) / 2 = 760.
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
			// Each editable field is written as name="text", so a title Resistance with text 10k
			// becomes Resistance="10k".
			for (int i = 0; i < fieldTitles.length; i++)
				if (fieldContents[i].isEditable())
					device.setParameter(fieldTitles[i] + "=\"" + fieldContents[i].getText() + "\"");
			
			// The parameters are written before the window is emptied and released.
			frame.removeAll();
			frame.dispose();
		}
	};
	
	//	Action listener for the cancel button.
	private ActionListener cancelButtonActionListener = new ActionListener ()
	{
		// Cancel releases the window without touching the device, so any edits typed in are lost.
		@Override
		public void actionPerformed(ActionEvent e) { frame.dispose(); }
	};
}
