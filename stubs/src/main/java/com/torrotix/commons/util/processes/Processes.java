/*
 * Stand-in for the maker's process utilities: reads a process's output and error streams in the
 * background, so the process cannot block on a full pipe.
 */
package com.torrotix.commons.util.processes;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.IOUtils;

public class Processes {

    public Future<String> getOutputStringFuture(Process process) {
        return readInBackground(process.getInputStream());
    }

    public Future<String> getErrorStringFuture(Process process) {
        return readInBackground(process.getErrorStream());
    }

    private Future<String> readInBackground(InputStream in) {
        FutureTask<String> task = new FutureTask<>(() -> IOUtils.toString(in, Charset.defaultCharset()));
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return task;
    }
}
