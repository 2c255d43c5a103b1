/*
 * Runs the system diff on two paths relative to a fixed working directory and prints the result.
 * diff's exit code 0 means identical, 1 means differences were found, and 2 or more means failure.
 */
package com.torrotix.plugins.ucd.vfs.zos.compare;

import com.torrotix.commons.util.processes.Processes;

import java.io.File;
import java.util.concurrent.Future;

class FilesComparator {

    private final String workDirPath;

    public FilesComparator(String workDirPath) {
        this.workDirPath = workDirPath;
    }

    /**
     * With -s, diff also reports identical files; -c prints differences in context format.
     */
    public void compare(String dataSetFile1, String dataSetFile2, DatasetType datasetType) throws Exception {

        Processes processes = new Processes();
        Process process = new ProcessBuilder("diff", "-sc", dataSetFile1, dataSetFile2).directory(new File(workDirPath)).start();
        // Nothing is written to diff's standard input, so it is closed at once.
        process.getOutputStream().close();

        // read out the process output and error streams to avoid jamming the system
        Future<String> sout = processes.getOutputStringFuture(process);
        Future<String> serr = processes.getErrorStringFuture(process);
        int exitValue = process.waitFor();

        // Exit 0 on a sequential dataset prints a fixed message. For a PDS, exit 0 falls to the
        // last branch and prints diff's own output, which with -s lists each identical file.
        if (exitValue == 0 && datasetType == DatasetType.SEQ) {
            System.out.println("Files " + dataSetFile1 + " and " + dataSetFile2 + " are identical");
        }
        else if (exitValue >= 2) {
            System.out.println(" [ERROR] Comparison process failed with code - " + exitValue);
            System.out.println("Process Output : \n" + sout.get());
            System.out.println("Process Error : \n" + serr.get());
            // Throws after printing both streams; main reports this with a stack trace.
            throw new Exception(" [ERROR] Failed to find differences between file " + dataSetFile1 + " and " + dataSetFile2);
        }
        else {
            System.out.println(sout.get());
        }
    }

}
