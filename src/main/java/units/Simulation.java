/*
 * Runs an external circuit simulator through fixed files in one working directory. storeSimulation
 * writes the netlist text to the input file. runSpice starts the simulator in batch mode on that
 * file and waits for the process to end, and loadResult reads back the output file. Each step
 * reads what the previous one wrote, so they work only in that order; deleteFiles removes both
 * files.
 */
package units;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Simulation {
    private static final String executionDirectory = "C:\\ServerFolder";
    private static final String inputFile = "netlist.txt";
    private static final String outputFile = "output.txt";

    /**
     * File.delete returns false rather than throwing when a file is missing, and the result is
     * ignored here.
     */
    public static void deleteFiles() {
        File file;

        file = new File(executionDirectory + "\\" + inputFile);
        file.delete();

        file = new File(executionDirectory + "\\" + outputFile);
        file.delete();
    }

    public static String loadResult() throws Exception {
        String result = "";

        File file = new File(executionDirectory + "\\" + outputFile);
        FileInputStream in = new FileInputStream(file);

        // Reads exactly as many bytes as the file's length, each taken as one char.
        for (int i = 0; i < file.length(); i++) {
            result += (char) in.read();
        }

        in.close();

        return result;
    }

    public static void runSpice() throws Exception {
        // Checking for the executable first gives a specific message instead of a failed command.
        if (!new File(executionDirectory + "\\ngspice.exe").exists()) {
            throw new Exception("Simulation error: " + executionDirectory + "\\ngspice.exe not found.");
        }

        // Run Simulation
        Process process;
        try {
            // Runs through the Windows command interpreter with the working directory set to the
            // execution directory, so the bare file names resolve there. -b selects batch mode and
            // -o names the output file.
            String command = "cmd /c " + "ngspice.exe -n -b " + inputFile + " -o " + outputFile;

            Runtime runtime = Runtime.getRuntime();

            process = runtime.exec(command, null, new File(executionDirectory));
        } catch (Exception e) {
            throw new Exception("Error during simulation: " + e.getMessage());
        }

        // Wait for the simulation to finish writing its output
        try {
            // Only the output file's existence is checked after the process has ended.
            process.waitFor();
        } catch (InterruptedException ie) {
        }

        // check for output file
        if (!new File(executionDirectory + "\\" + outputFile).exists()) {
            throw new Exception("Simulation error: Ouput file was not created.");
        }
    }

    public static void storeSimulation(String simulation) throws Exception {
        File file = new File(executionDirectory + "\\" + inputFile);
        FileOutputStream out = new FileOutputStream(file);

        // Writes the low byte of each char, matching the byte-per-char reading in loadResult.
        for (int i = 0; i < simulation.length(); i++) {
            out.write(simulation.charAt(i));
        }

        out.close();
    }
}
