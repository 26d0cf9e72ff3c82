package units;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Draws a schematic onto a raster of GRID_X by GRID_Y pixel cells and shows it through
 * imageComponent. A layout of 40 by 30 cells gives a 600 by 450 pixel image.
 */
public class ClientImage
{
	public final static Integer GRID_X = 15;
	public final static Integer GRID_Y = 15;

	private BufferedImage image = null;
	private Integer sizeX = null;
	private Integer sizeY = null;
	private Component imageComponent = new Component()
	{
		/* Erweitert diese Komponente, so dass sie das Bild darstellen kann, das sich als privates Feld dieser Klasse (ClientImage) befindet. */

		public Dimension getPreferredSize()
		{
			return new Dimension(image.getWidth(),image.getHeight()); 
		}

		public void paint(Graphics g)
		{
			g.drawImage(image,0,0,image.getWidth(),image.getHeight(),null);
		}
	};

	public ClientImage(int sizeX,int sizeY)
	{
		this.sizeX = sizeX; this.sizeY = sizeY;
		image = new BufferedImage(sizeX*GRID_X,sizeY*GRID_Y,BufferedImage.TYPE_INT_RGB);
		image.getGraphics().fillRect(0,0,image.getWidth(),image.getHeight());
		drawGrid();
	}

	public void drawDevice(Device device,boolean isSelected)
	{
		int x,y;

		if (device.getType() != Device.TYPE_WIRE)
		{
			for (int p = 0;p < device.getPositionCount();p++)
			{
				x = device.getPosition(p).x*GRID_X;
				y = device.getPosition(p).y*GRID_Y;
				drawOverlayImage(x,y,"/images/schematic/"+device.getImage()+".png",isSelected);
			}
		}
		else
		{
			drawWire(device,isSelected);
		}
		// Paints at once onto the component's current Graphics instead of waiting for a repaint.
		Graphics componentGraphics = imageComponent.getGraphics();
		imageComponent.paint(componentGraphics);
		componentGraphics.dispose();
	}

	public BufferedImage getImage()
	{
		return image;
	}

	public Component getImageComponent()
	{
		return imageComponent;
	}

	/**
	 * Redraws everything in a fixed order: background and grid, solder points, wires, device
	 * images, then the selected device. Later layers cover earlier ones, so device images lie over
	 * wires and the selection lies over both. An index outside 0..size-1 selects nothing.
	 */
	public void update(Schematic schematic,int index)
	{
		int x,y;
		Device device = null;
		Graphics graphics = null;
		List<Point> solderPoints = null;
		Point point = null;

		// Erstellt ein neues Hintergrundbild und platziert es an die Stelle des aktuellen.

		graphics = image.getGraphics();
		graphics.fillRect(0,0,image.getWidth(),image.getHeight());
		drawGrid();

		// Plaziert die Lötstellen auf dem Schaltbild.

		solderPoints = schematic.getSolderPoints();
		graphics.setColor(new Color(0x737373));
		for (int i = 0;i < solderPoints.size();i++)
		{
			point = solderPoints.get(i);
			x = point.x*GRID_X+GRID_X/2;
			y = point.y*GRID_Y+GRID_Y/2;
			// A 3 by 3 square centered on the cell center.
			graphics.fillRect(x-1,y-1,3,3);
		}
		graphics.dispose();

		// Erzeugt die Drähte, die das Schaltbild ergeben.

		for (int i = 0;i < schematic.size();i++)
		{
			device = schematic.getDevice(i);
			if (device.getType() == Device.TYPE_WIRE)
			{
				drawWire(device,false);
			}
		}

		// Erzeugt die Bauteile und Erdungen auf dem Schaltbild.

		for (int i = 0;i < schematic.size();i++)
		{
			device = schematic.getDevice(i);
			if (device.getType() != Device.TYPE_WIRE)
			{
				for (int p = 0;p < device.getPositionCount();p++)
				{
					point = device.getPosition(p);
					x = (int)point.getX()*GRID_X;
					y = (int)point.getY()*GRID_Y;
					drawOverlayImage(x,y,"/images/schematic/"+device.getImage()+".png",false);
				}
			}
		}

		// Markiert ggf. das Device mit dem übergebenen Index.

		if (index >= 0 && index < schematic.size())
		{
			device = schematic.getDevice(index);
			if (device.getType() != Device.TYPE_WIRE)
			{
				for (int p = 0;p < device.getPositionCount();p++)
				{
					point = device.getPosition(p);
					x = (int)point.getX()*GRID_X;
					y = (int)point.getY()*GRID_Y;
					drawOverlayImage(x,y,"/images/schematic/"+device.getImage()+".png",true);
				}
			}
			else
			{
				drawWire(device,true);
			}
		}

		// Zeichnet die Bildkomponente neu.

		graphics = imageComponent.getGraphics();
		imageComponent.paint(graphics);
		graphics.dispose();
	}

	private void drawGrid()
	{
		int x,y;
		int v = 0xff666666;

		for (y = 0;y < sizeY;y++)
		{
			for (x = 0;x < sizeX;x++)
			{
				// One dot per cell at its center: with 15 pixel cells, cell (2,3) gets its dot at
				// (37,52), since 15/2 is 7.
				image.setRGB(x*GRID_X+GRID_X/2,y*GRID_Y+GRID_Y/2,v);
			}
		}
	}

	/**
	 * Overlays start at the top-left corner of their cell, while wires, grid dots and solder
	 * points sit at the cell center.
	 */
	private void drawOverlayImage(int xOffset,int yOffset,String resourceString,boolean isSelected)
	{
		/* Diese Methode erlaubt es Bilder mit transparentem Hintergrund auf einem Bild zu platzieren. Die Methode verfährt wie folgt: Sie
		   erzeugt ein BufferedImage des Bildes, der mit dem Resourcenstring angegeben ist, und schaut sich dann die Pixel näher an. Transparente Pixel
		   werden ignoriert, deckende Pixel werden übernommen. */

		try
		{
			int v;
			URL url;
			BufferedImage bi = null;

			url = getClass().getResource(resourceString);
			bi = ImageIO.read(url);

			/* Soll die Grafik selektiert dargestellt werden, wandelt die Routine alle weißen Pixel (mit RGB==ffffffff) des Zielbilds im Bereich
			   der Grafik in einen hellen Blauton um. */

			if (isSelected)
			{
				// Tinting before the copy means opaque overlay pixels keep their own color and the
				// blue shows only where the overlay is transparent; only pixels that are exactly
				// opaque white change.
				for (int y = 0;y < bi.getHeight();y++)
				{
					for (int x = 0;x < bi.getWidth();x++)
					{
						v = image.getRGB(xOffset+x,yOffset+y);
						if (v == 0xffffffff)
						{
							image.setRGB(xOffset+x,yOffset+y,0xffc0c0ff);
						}
					}
				}
			}

			/* Die nachfolgende Schleife kopiert alle Pixel aus dem Source-Bild (resourceString), die deckend (A-Wert == 255) sind, in das Zielbild
				hinein. */

			for (int y = 0;y < bi.getHeight();y++)
			{
				for (int x = 0;x < bi.getWidth();x++)
				{
					v = bi.getRGB(x,y);
					if ((v & 0xff000000) == 0xff000000)
					{
						image.setRGB(x+xOffset,y+yOffset,v);
					}
				}
			}
		}
		catch (Exception exception)
		{
			// A missing resource or an overlay reaching past the image edge ends drawing here;
			// pixels already written stay and only the path and message are printed.
			System.err.println(resourceString);
			System.err.println(exception.getMessage());
		}
	}

	private void drawWire(Device device,boolean isSelected)
	{
		int x1,y1,x2,y2;
		Point point = null;
		Graphics g = image.getGraphics();

		// Legt die Farben fest.

		if (isSelected)
		{
			g.setColor(new Color(0x60c0ff));
		}
		else
		{
			g.setColor(new Color(0x7f7f7f));
		}

		// Erzeugt die Linien, die den Draht darstellen.

		point = device.getPosition(0);

		x2 = point.x*GRID_X+GRID_X/2;
		y2 = point.y*GRID_Y+GRID_Y/2;
		// Draws a polyline through the positions in order; position 0 is read first, so a wire
		// needs at least one position, and with only one no line is drawn.
		for (int p = 1;p < device.getPositionCount();p++)
		{
			point = device.getPosition(p);
			x1 = x2; y1 = y2;
			x2 = point.x*GRID_X+GRID_X/2;
			y2 = point.y*GRID_Y+GRID_Y/2;
			g.drawLine(x1,y1,x2,y2);
		}

		// Markiert ggf. die Drahtpunkte, wenn der Draht selektiert werden soll.

		if (isSelected)
		{
			for (int p = 0;p < device.getPositionCount();p++)
			{
				point = device.getPosition(p);
				x1 = point.x*GRID_X+GRID_X/2;
				y1 = point.y*GRID_Y+GRID_Y/2;
				g.fillRect(x1-1,y1-1,3,3);
			}
		}
		g.dispose();
	}
}
