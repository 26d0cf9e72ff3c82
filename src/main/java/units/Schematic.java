/*
 * Holds the devices of a drawn circuit together with the grid points their connections land on.
 * addDevice and removeDevice keep three lists in step: the device list, sorted by
 * DeviceComparator; allPoints, sorted, holding a point once per device end or connection that uses
 * it; and uniquePoints, holding each distinct point once. A '!' entry acts as a single settings
 * record, replaced rather than duplicated, and it contributes no points. getSolderPoints reads
 * runs of equal points in allPoints to find junctions, and nextDeviceAt picks the device nearest
 * to a pixel position.
 */
package units;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import utils.Lists;

public class Schematic {
    /**
     * Re-sorted after every insertion because the Lists.search lookups use the same comparator and
     * order.
     */
    private List<Device> schematicList = new ArrayList<Device>(0);
    /**
     * Contains duplicates: a point shared by two devices appears twice, which is how
     * getSolderPoints counts connections.
     */
    private List<Point> allPoints = new ArrayList<Point>(0);
    /**
     * Each distinct point once; an entry leaves only when its last copy leaves allPoints.
     */
    private List<Point> uniquePoints = new ArrayList<Point>(0);
    private PointComparator pointComparator = new PointComparator();
    private DeviceComparator pieceComparator = new DeviceComparator();

    public Schematic() {
    }

    /**
     * Each line goes through addDevice, so points and ordering are set up exactly as for a single
     * addDevice call; a line that fails is reported on standard error and skipped.
     */
    public Schematic(String schematicString) {
        Device piece = null;
        String pieceString;
        int pieceCount;

        // Only LF splits lines here, so a trailing CR stays in each line passed to Device.
        StringTokenizer st = new StringTokenizer(schematicString, "\n");
        pieceCount = st.countTokens();
        for (int pieceLoop = 0; pieceLoop < pieceCount; pieceLoop++) {
            pieceString = st.nextToken();

            try {
                piece = new Device(pieceString);
                addDevice(piece);
            } catch (Exception exception) {
                System.err.println(getClass().getName() + " " + exception.getMessage());
            }
        }
    }

    public void addDevice(Device piece) {
        // A device with no type is reported and not stored.
        if (piece.getType() == null)
            System.err.println("Schematic.addPiece: NULL type Piece.");
        // check for settings
        else if (piece.getType().charValue() == '!') {
            // check if there is already a settings
            int index = Lists.search(schematicList, piece, Lists.ASCENDING, pieceComparator);
            // An earlier entry found with the same comparator is removed first, so adding settings
            // replaces rather than accumulates them.
            if (index >= 0)
                schematicList.remove(index);
            schematicList.add(piece);

            Lists.sort(schematicList, Lists.ASCENDING, pieceComparator);
        } else {
            schematicList.add(piece);

            // organize the list of pieces
            Lists.sort(schematicList, Lists.ASCENDING, pieceComparator);

            // organize the list of points
            Point position = null;
            Point connection = null;

            // all pieces except wires
            if (piece.getType().charValue() != '_')
                for (int p = 0; p < piece.getPositionCount(); p++) {
                    // Every position is paired with every connection offset: one position (5,3)
                    // with offsets (0,0) and (2,0) adds points (5,3) and (7,3).
                    position = piece.getPosition(p);

                    for (int c = 0; c < piece.getConnectionCount(); c++) {
                        connection = piece.getConnection(c);
                        this.addPoint(new Point(position.x + connection.x, position.y + connection.y));
                    }
                }
            else {
                // add the terminal points
                this.addPoint(piece.getPosition(0));
                // A wire records only its first and last positions, so its intermediate positions
                // never count toward solder points.
                this.addPoint(piece.getPosition(piece.getPositionCount() - 1));
            }
        }
    }

    /**
     * The index refers to the sorted order, which shifts whenever a device is added or removed.
     */
    public Device getDevice(int index) {
        return schematicList.get(index);
    }

    /**
     * Looks settings up with a probe device of type '!' whose other fields are null; returns null
     * when none has been added.
     */
    public Device getSettings() {
        // search for settings
        int index = Lists.search(schematicList, new Device('!', null, null, null), Lists.ASCENDING, pieceComparator);

        if (index < 0)
            return null;
        return schematicList.get(index);
    }

    /**
     * A point is a solder point when it occurs at least twice in allPoints, so two or more
     * connections or wire ends meet there. Example: sorted points
     * (1,1),(1,1),(2,5),(3,0),(3,0),(3,0) give (1,1) and (3,0).
     */
    public List<Point> getSolderPoints() {
        List<Point> solderPoints = new ArrayList<Point>(0);
        int count = 0;
        Point point = null;
        Point nextPoint = null;

        // requires sorted allPoints

        // the first point is OK
        if (allPoints.size() > 0) {
            point = allPoints.get(0);
            count = 1;
        }

        // Counts runs of equal neighbours, which works only because allPoints is sorted by the
        // same comparator. A run is emitted when the next point differs; the final run has no
        // successor, so it is checked after the loop.
        for (int i = 1; i < allPoints.size(); i++) {
            nextPoint = allPoints.get(i);
            // same point, no new element
            if (pointComparator.compare(point, nextPoint) == 0) {
                count++;
            } else // not the same point
            {
                if (count > 1)
                    solderPoints.add(point);
                // reset point and length
                point = nextPoint;
                count = 1;
            }
        }

        // last few points
        if (count > 1)
            solderPoints.add(point);

        return solderPoints;
    }

    // index of the piece nearest to (x, y), searching from the piece after lastIndex;
    // -1 if none is close enough
    public int nextDeviceAt(int x, int y, int lastIndex) {
        Device piece = null;
        Point point = null;
        Point connection = null;
        int index = 0;
        int bias = 0;
        int size = schematicList.size();
        int count = size;
        // Starts at the largest int so the first candidate always wins. If nothing is examined, it
        // stays there and the final check returns -1.
        int distanceSquared = Integer.MAX_VALUE;
        int newDistanceSquared = 0;
        int x1, y1;

        // After a previous hit, the scan starts just past it and covers size - 1 devices, wrapping
        // round, so that device itself is skipped. Repeated calls with the returned index cycle
        // through overlapping devices.
        if (lastIndex >= 0) {
            bias = lastIndex + 1;
            count = size - 1;
        }

        for (int i = 0; i < count; i++) {
            // The modulo wraps the scan past the end of the list back to the start.
            piece = schematicList.get((i + bias) % size);

            switch (piece.getType()) {
                // settings
                case '!':
                    // Settings have no location and are never chosen.
                    break;

                case '.':
                    // Every position is a candidate, measured at its cell's centre: cell 3 maps to
                    // 3 * GRID_X + GRID_X / 2 + 1. Strict less-than keeps the first of equally
                    // near candidates.
                    for (int p = 0; p < piece.getPositionCount(); p++) {
                        point = piece.getPosition(p);
                        newDistanceSquared =
                                distanceSqr(x,
                                        y,
                                        point.x * ClientImage.GRID_X + ClientImage.GRID_X / 2 + 1,
                                        point.y * ClientImage.GRID_Y + ClientImage.GRID_Y / 2 + 1);

                        if (newDistanceSquared < distanceSquared) {
                            index = (i + bias) % size;
                            distanceSquared = newDistanceSquared;
                        }
                    }
                    break;

                case '^':
                    // '^' pieces are measured exactly like '.' pieces.
                    for (int p = 0; p < piece.getPositionCount(); p++) {
                        point = piece.getPosition(p);
                        newDistanceSquared =
                                distanceSqr(x,
                                        y,
                                        point.x * ClientImage.GRID_X + ClientImage.GRID_X / 2 + 1,
                                        point.y * ClientImage.GRID_Y + ClientImage.GRID_Y / 2 + 1);

                        if (newDistanceSquared < distanceSquared) {
                            index = (i + bias) % size;
                            distanceSquared = newDistanceSquared;
                        }
                    }
                    break;

                // Wire (_)
                case '_':
                    // A wire is matched only by its two ends, the same points addDevice records
                    // for it.
                    point = piece.getPosition(0);
                    newDistanceSquared =
                            distanceSqr(x,
                                    y,
                                    point.x * ClientImage.GRID_X + ClientImage.GRID_X / 2 + 1,
                                    point.y * ClientImage.GRID_Y + ClientImage.GRID_Y / 2 + 1);

                    if (newDistanceSquared < distanceSquared) {
                        index = (i + bias) % size;
                        distanceSquared = newDistanceSquared;
                    }

                    point = piece.getPosition(piece.getPositionCount() - 1);
                    newDistanceSquared =
                            distanceSqr(x,
                                    y,
                                    point.x * ClientImage.GRID_X + ClientImage.GRID_X / 2 + 1,
                                    point.y * ClientImage.GRID_Y + ClientImage.GRID_Y / 2 + 1);

                    if (newDistanceSquared < distanceSquared) {
                        index = (i + bias) % size;
                        distanceSquared = newDistanceSquared;
                    }
                    break;

                // all other pieces
                default:
                    // Averages the connection offsets and scales them to pixels, aiming at the
                    // device's middle. Integer division truncates: offsets (0,0) and (3,0) with a
                    // GRID_X of 10 give x = 30 / 2 = 15.
                    connection = new Point(0, 0);
                    for (int c = 0; c < piece.getConnectionCount(); c++)
                        connection.translate(piece.getConnection(c).x, piece.getConnection(c).y);
                    connection.x = connection.x * ClientImage.GRID_X / piece.getConnectionCount();
                    connection.y = connection.y * ClientImage.GRID_Y / piece.getConnectionCount();

                    for (int p = 0; p < piece.getPositionCount(); p++) {
                        point = piece.getPosition(p);
                        x1 = point.x * ClientImage.GRID_X + ClientImage.GRID_X / 2 + 1 + connection.x;
                        y1 = point.y * ClientImage.GRID_Y + ClientImage.GRID_Y / 2 + 1 + connection.y;
                        newDistanceSquared = distanceSqr(x, y, x1, y1);

                        if (newDistanceSquared < distanceSquared) {
                            index = (i + bias) % size;
                            distanceSquared = newDistanceSquared;
                        }
                    }
                    break;
            }
        }

        // A squared distance above 500, about 22 pixels, means nothing is close enough.
        if (distanceSquared > 500)
            return -1;
        return index;
    }

    /**
     * Replaces all three lists together so point records cannot outlive their devices.
     */
    public void removeAll() {
        schematicList = new ArrayList<Device>(0);
        uniquePoints = new ArrayList<Point>(0);
        allPoints = new ArrayList<Point>(0);
    }

    /**
     * Undoes addDevice by computing the same points from the removed device and taking out one
     * copy of each, so a point shared with another device stays in allPoints.
     */
    public void removeDevice(int index) {
        Device piece = schematicList.get(index);

        // '!' settings added no points, so they leave the points untouched
        if (piece.getType().charValue() == '!') {
            schematicList.remove(index);
        } else {
            schematicList.remove(index);

            // adjust the list of points
            Point position = null;
            Point connection = null;

            // all pieces except wires
            if (piece.getType().charValue() != '_') {
                for (int p = 0; p < piece.getPositionCount(); p++) {
                    position = piece.getPosition(p);

                    for (int c = 0; c < piece.getConnectionCount(); c++) {
                        connection = piece.getConnection(c);
                        this.removePoint(new Point(position.x + connection.x, position.y + connection.y));
                    }
                }
            } else {
                // remove the terminal points
                this.removePoint(piece.getPosition(0));
                this.removePoint(piece.getPosition(piece.getPositionCount() - 1));
            }
        }
    }

    public int size() {
        return schematicList.size();
    }

    /**
     * Each device's reduced form goes on its own line, with a newline after the last one as well.
     */
    public String toReducedString() {
        String schematicString = "";

        for (int i = 0; i < schematicList.size(); i++)
            schematicString += schematicList.get(i).toReducedString() + "\n";

        return schematicString;
    }

    @Override
    public String toString() {
        // Separators go only between entries, so there is no trailing newline, and an empty
        // schematic gives an empty string.
        String schematicString = "";

        if (schematicList.size() > 0)
            schematicString = schematicList.get(0).toString();

        for (int i = 1; i < schematicList.size(); i++)
            schematicString += "\n" + schematicList.get(i).toString();

        return schematicString;
    }

    // private methods
    private void addPoint(Point point) {
        // uniquePoints gains the point only if it is absent, while allPoints takes every copy.
        // Both are re-sorted so later searches and getSolderPoints see ordered data.
        int index = Lists.search(uniquePoints, point, Lists.ASCENDING, pointComparator);
        if (index < 0) {
            uniquePoints.add(point);
            Lists.sortAscending(uniquePoints, 0, uniquePoints.size(), pointComparator);
        }
        allPoints.add(point);
        Lists.sort(allPoints, Lists.ASCENDING, pointComparator);
    }

    /**
     * Squared distance avoids a square root; callers compare it with squared thresholds.
     */
    private int distanceSqr(int x1, int y1, int x2, int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    private void removePoint(Point point) {
        // Removes one copy of the point; uniquePoints loses it only when no copy remains in
        // allPoints.
        allPoints.remove(Lists.search(allPoints, point, Lists.ASCENDING, pointComparator));
        if (Lists.search(allPoints, point, Lists.ASCENDING, pointComparator) < 0)
            uniquePoints.remove(Lists.search(uniquePoints, point, Lists.ASCENDING, pointComparator));
    }
}
