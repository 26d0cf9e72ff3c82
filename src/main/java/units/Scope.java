/*
 * Plots simulation results onto an image. Each row holds a time in column 0 followed by value
 * columns. The constructor scans every row once for the time range and one value range shared by
 * all value columns. Drawing maps data to pixels with these ranges, so columns drawn in turn share
 * one scale. All drawing goes through the single Graphics taken from the image at construction.
 */
package units;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

public class Scope {
    private double[][] results = null;
    private Graphics graphics = null;
    private int width = 0;
    private int height = 0;
    /**
     * Start at opposite extremes so the first sample sets both bounds.
     */
    private double minTime = Double.MAX_VALUE;
    private double maxTime = -Double.MAX_VALUE;
    private double minValue = Double.MAX_VALUE;
    private double maxValue = -Double.MAX_VALUE;

    public Scope(double[][] results, BufferedImage image) throws Exception {
        this.results = results;
        this.graphics = image.getGraphics();
        this.width = image.getWidth();
        this.height = image.getHeight();

        for (int row = 0; row < results.length; row++) {
            if (results[row][0] < minTime)
                minTime = results[row][0];
            if (results[row][0] > maxTime)
                maxTime = results[row][0];
            for (int column = 1; column < results[row].length; column++) {
                if (results[row][column] < minValue)
                    minValue = results[row][column];
                if (results[row][column] > maxValue)
                    maxValue = results[row][column];
            }
        }

        // protect against bad results simulations
        if (minTime == maxTime)
            maxTime += 0.1;
        // A single time or a flat signal would give a zero range and a division by zero in the
        // pixel mapping, so both ranges are widened; a constant value of 5 becomes the range 4 to
        // 6.
        if (minValue == maxValue) {
            minValue -= 1.0;
            maxValue += 1.0;
        }
    }

    public void clearScope(Color color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
    }

    /**
     * Draws lines at 10% to 90% of each axis using the same mapping as drawResults; for a width of
     * 201 the vertical lines fall at about x = 20, 40, ..., 180.
     */
    public void drawGrid(Color color) {
        double x, y;
        graphics.setColor(color);

        // draw the nine inner grid lines in each direction
        for (int i = 1; i <= 9; i++) {
            x = minTime + (double) i * (maxTime - minTime) / 10;
            y = minValue + (double) i * (maxValue - minValue) / 10;
            x = (width - 1) * ((x - minTime) / (maxTime - minTime));
            // Pixel rows grow downward, so values are flipped: minValue maps to the bottom row,
            // height - 1, and maxValue maps to row 0.
            y = (height - 1) - (height - 1) * ((y - minValue) / (maxValue - minValue));

            graphics.drawLine((int) x, 0, (int) x, height - 1);
            graphics.drawLine(0, (int) y, width - 1, (int) y);
        }
    }

    /**
     * Draws one column as a polyline through consecutive rows; with a single row, no segment is
     * drawn.
     */
    public void drawResults(int column, Color color) {
        graphics.setColor(color);

        double x = results[0][0];
        double y = results[0][column];
        x = (width - 1) * ((x - minTime) / (maxTime - minTime));
        y = (height - 1) - (height - 1) * ((y - minValue) / (maxValue - minValue));

        int x1 = 0;
        int y1 = 0;
        int x2 = (int) x;
        int y2 = (int) y;

        for (int row = 1; row < results.length; row++) {
            x = results[row][0];
            y = results[row][column];
            x = (width - 1) * ((x - minTime) / (maxTime - minTime));
            y = (height - 1) - (height - 1) * ((y - minValue) / (maxValue - minValue));

            // The previous end point becomes the new start, so each segment joins the last.
            x1 = x2;
            y1 = y2;
            x2 = (int) x;
            y2 = (int) y;

            graphics.drawLine(x1, y1, x2, y2);
        }
    }

    public double getMaxTime() {
        return maxTime;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public double getMinTime() {
        return minTime;
    }

    public double getMinValue() {
        return minValue;
    }
}
