package utils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * A class to contain a java.awt.BufferedImage object, with the functionality of the AWT Component class.
 * 
 * @category Utilities
 * 
 */
public class JImageComponent extends Component {
	/**
	 * Stays null until a constructor or loader sets it; getPreferredSize reports 1x1 while it is
	 * null.
	 */
	private BufferedImage bufferedImage=null;
	
	/**
	 * Default constructor
	 */
	public JImageComponent(){
		;
	}
	
	/**
	 * Constructor - provides a GUI component out of the provided BufferedImage object
	 * @param myBufferedImage
	 */
	public JImageComponent(BufferedImage myBufferedImage){
		// setBufferedImage copies the pixels into a new image, so later changes to the argument do
		// not show in this component.
		this.setBufferedImage(myBufferedImage);
	}

	
	/**
	 * Constructor - re-provides this component's imageIcon in an intermediate form.
	 * 
	 * 
	 * @param myIcon
	 */
	public JImageComponent(ImageIcon myIcon){
		// Now copy myIcon to a buffered Image.
		this.bufferedImage = new BufferedImage(myIcon.getIconWidth(), myIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		// The icon is drawn at its own size onto a new ARGB image, so pixels the icon leaves
		// transparent stay transparent.
		Graphics g = this.bufferedImage.getGraphics();
		g.drawImage(myIcon.getImage(), 0, 0, myIcon.getIconWidth(), myIcon.getIconHeight(), null);
		g.dispose();
	}
	
	/**
	 * Constructor - initializes a new buffered image with the given dimensions and color type.
	 * 
	 * @param width
	 * @param height
	 * @param imageType
	 */
	public JImageComponent(int width, int height, int imageType){
		this.bufferedImage = new BufferedImage(width, height, imageType);
	}
	
	/**
	 * Constructor - initializes a new buffered image with the given name and buffered image.
	 * 
	 * <p>Will resize the component (based on getPreferredSize) when constructor is called. The JFrame that contains the component won't update until a refresh is forced (i.e. clicking file|exit or resizing the window).</p>
	 * 
	 * 
	 * @param myName
	 * @param myBufferedImage
	 */
	public JImageComponent(String myName, BufferedImage myBufferedImage){
		this.setName(myName);
		this.setBufferedImage(myBufferedImage);
	}
	
	/**
	 * Constructor - initializes a new buffered image with the given name,  dimensions, and color type.
	 * 
	 * @param myName
	 * @param width
	 * @param height
	 * @param imageType
	 */
	public JImageComponent(String myName, int width, int height, int imageType){
		this.bufferedImage = new BufferedImage(width, height, imageType);
		this.setName(myName);
	}
	
	/**
	 * Returns this image's embedded buffered image.
	 * @return
	 * @see java.awt.image.BufferedImage
	 */
	public BufferedImage getBufferedImage(){
		return this.bufferedImage;
	}
	
	/**
	 * Returns this image's embedded buffered image graphics.
	 * @return
	 * @see java.awt.Graphics
	 */
	public Graphics getGraphics(){
		// This Graphics draws into the stored image, not onto the screen; what is drawn shows up
		// on the next repaint, since paint draws that image.
		return this.bufferedImage.getGraphics();
	}
	
	/**
	 * Returns the size of the embedded image, or 1x1 if there is none.
	 */
	public Dimension getPreferredSize(){
		// Reporting the image size lets layout managers give the component exactly the image's
		// dimensions.
		if (this.bufferedImage==null)
			return new Dimension(1,1);
		else
			return new Dimension(this.bufferedImage.getWidth(), this.bufferedImage.getHeight());
	}
	
	/**
	 * Loads a bitmap into the component, from a filesystem location.
	 * <p>Will resize the component (based on getPreferredSize) when called. The JFrame that contains the component won't update until a refresh is forced.</p>
	 * @param fileLocation
	 * @throws Exception
	 */
	public void loadImage(File fileLocation) throws Exception{
		// ImageIO.read returns null when no registered reader handles the input, which leaves the
		// component with no image.
		this.bufferedImage = ImageIO.read(fileLocation);
	}
	
	
	/**
	 * Loads a bitmap into the component, from a URL.
	 * <p>Will resize the component (based on getPreferredSize) when called. The JFrame that contains the component won't update until a refresh is forced.</p>
	 * @param URL
	 * @throws Exception
	 */
	public void loadImage(URL URL) throws Exception{
		this.bufferedImage = ImageIO.read(URL);
	}
	
	/**
	 * If this method is not overridden, the contents of this container will not show up at all unless drawn to by an external method.
	 * @see java.awt.Component#paint(java.awt.Graphics)
	 */
	public void paint(Graphics g){
		// The image is drawn at its own size from the top-left corner, whatever the component's
		// bounds are; with no image nothing is drawn.
		if (this.bufferedImage!=null)
			g.drawImage(this.bufferedImage, 0, 0, this.bufferedImage.getWidth(), this.bufferedImage.getHeight(), null);
	}
	
	/**
	 * Copies the given area of the image one pixel down and to the right, if the color types match.
	 * @param width Width, in pixels.
	 * @param height Height, in pixels.
	 * @param imageType BufferedImage.TYPE_*
	 * @see java.awt.image.BufferedImage
	 */
	public void resize(int width, int height, int imageType){
		if (this.bufferedImage.getType()==imageType){
			// Get the existing BufferedImage graphic context.
			Graphics g = this.bufferedImage.getGraphics();
			// Copy the contents of the existing BufferedImage.
			g.copyArea(0, 0, width, height, 1, 1);
		}
	}
	
	/**
	 * Sets the contained BufferedImage object. Note: creates a new BufferedImage object, and re-draws upon it. The re-draw may take a long time.
	 * @param myBufferedImage
	 */
	public void setBufferedImage(BufferedImage myBufferedImage){
		int width = myBufferedImage.getWidth();
		int height = myBufferedImage.getHeight();
		// The copy has the same size and type, or ARGB for a custom type, which no new image can
		// take. Going through getRGB and setRGB costs one call each per pixel, so a 1920x1080 image
		// takes about two million of each.
		this.bufferedImage = new BufferedImage(width, height, myBufferedImage.getType()==BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : myBufferedImage.getType());
		for (int y=0; y<height; y++){
			for (int x=0; x<width; x++){
				this.bufferedImage.setRGB(x, y, myBufferedImage.getRGB(x, y));
			}
		}
		
	}
	
}
