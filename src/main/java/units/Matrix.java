/*
 * Small dense-matrix helpers over double[][]: console printing with right-aligned columns, an
 * identity builder, a squareness check and a Gauss-Jordan solver. solve works on copies of its
 * inputs. At each step it normalises one pivot row and eliminates that column from every other
 * row, so the constants vector ends up holding the solution.
 */
package units;

public class Matrix {
    /**
     * Prints each matrix row followed by the matching vector entry, as an augmented row. Every
     * number is left-padded to width characters; values already wider are printed unpadded, so
     * adjacent columns can run together.
     */
    public static void display(double[][] matrix, double[] vector, int width) {
        int rows = matrix.length;
        int columns;

        String box = "";

        for (int row = 0; row < rows; row++) {
            columns = matrix[row].length;

            for (int column = 0; column < columns; column++) {
                // The empty loop body is deliberate: the header prepends one space per pass until
                // the box reaches width, so 1.5 with width 6 becomes three spaces then 1.5.
                for (box = matrix[row][column] + ""; box.length() < width; box = " " + box)
                    ;
                System.out.print(box);
            }

            for (box = vector[row] + ""; box.length() < width; box = " " + box)
                ;
            System.out.println(box);
        }
    }

    /**
     * Same padding as the augmented version, ending the line after each row's last column; a row
     * of length zero prints nothing, not even a newline.
     */
    public static void display(double[][] matrix, int width) {
        int rows = matrix.length;
        int columns;

        String box = "";

        for (int row = 0; row < rows; row++) {
            columns = matrix[row].length;

            for (int column = 0; column < columns; column++) {
                for (box = matrix[row][column] + ""; box.length() < width; box = " " + box);

                if (column == columns - 1)
                    System.out.println(box);
                else
                    System.out.print(box);
            }
        }
    }

    /**
     * New Java arrays start at zero, so only the diagonal needs setting.
     */
    public static double[][] identity(int dimension) {
        double[][] matrix = new double[dimension][dimension];

        for (int i = 0; i < dimension; i++)
            matrix[i][i] = 1;

        return matrix;
    }

    /**
     * True only when every row exists and has exactly as many entries as there are rows; an empty
     * array counts as square.
     */
    public static boolean isSquareMatrix(double[][] matrix) {
        if (matrix == null)
            return false;

        int n = matrix.length;

        for (int i = 0; i < n; i++) {
            if (matrix[i] == null)
                return false;
            if (matrix[i].length != n)
                return false;
        }
        return true;
    }

    /**
     * Returns null for a null or empty matrix and when a zero pivot cannot be repaired; otherwise
     * returns the solution vector. The size comes from the first row's length.
     */
    public static double[] solve(double[][] squareMatrix, double[] vector) {
        if (squareMatrix == null || squareMatrix.length <= 0)
            return null;

        int dimension = squareMatrix[0].length;
        int nRow, nColumn, kRow, eRow, column;
        double multiplicant;

        // Row operations below write only into these copies, leaving the caller's arrays
        // unchanged.
        double[][] matrix = new double[dimension][dimension];
        double[] constants = new double[dimension];

        // clone squareMatrix and vector
        for (int row = 0; row < dimension; row++) {
            for (int col = 0; col < dimension; col++) {
                matrix[row][col] = squareMatrix[row][col];
            }
            constants[row] = vector[row];
        }

        for (nRow = 0; nRow < dimension; nRow++) {
            // Forward Elimination
            nColumn = nRow;

            // if matrix[nRow][nRow] is 0, add with a row beneath
            if (matrix[nRow][nRow] == 0) {
                // find a row with non-zero value at nColumn and at nRow
                for (kRow = dimension - 1; kRow > nRow; kRow--) {
                    // Scans upward from the last row and stops at the first row below nRow with a
                    // non-zero entry in this column. If none is found, the loop ends with kRow
                    // equal to nRow, whose zero entry triggers the null return.
                    if (matrix[kRow][nColumn] != 0)
                        break;
                }

                // if the found row has zero at nRow, it cannot be used for addition
                if (matrix[kRow][nRow] == 0)
                    return null;

                // add
                for (column = 0; column < dimension; column++) {
                    // Adding that row and its constant to the pivot row makes the pivot non-zero
                    // without changing the solution set.
                    matrix[nRow][column] += matrix[kRow][column];
                }

                constants[nRow] += constants[kRow];
            }

            // The pivot column is skipped here and set to 1 afterwards, because dividing it first
            // would change the divisor for the remaining entries.
            for (column = 0; column < dimension; column++) {
                if (column != nRow && matrix[nRow][column] != 0)
                    matrix[nRow][column] /= matrix[nRow][nRow];
            }

            constants[nRow] /= matrix[nRow][nRow];
            matrix[nRow][nRow] = 1;

            // Clears column nRow in every other row, above and below. Example: for rows [2 4|6]
            // and [1 3|4], row 0 becomes [1 2|3] and row 1 becomes [0 1|1]. Step 1 then turns row
            // 0 into [1 0|1], giving x=1, y=1.
            for (eRow = 0; eRow < dimension; eRow++) {
                if (matrix[eRow][nColumn] != 0 && eRow != nRow) {
                    multiplicant = matrix[eRow][nColumn];

                    for (column = 0; column < dimension; column++) {
                        matrix[eRow][column] -= multiplicant * matrix[nRow][column];
                    }

                    constants[eRow] -= multiplicant * constants[nRow];
                }
            }
        }

        return constants;
    }
}
