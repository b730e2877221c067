/*
 * Watches one file by registering its parent directory with a WatchService. A background thread
 * filters the directory's events down to that file's name. onFileChange returns once the thread
 * starts, and the action then runs on that thread for each matching event, so one save may run it
 * more than once.
 */
package com.sylador.web.util;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

public class FileWatcher {

    /**
     * Runs the action on a daemon thread each time the file is created or modified.
     */
    public static void onFileChange(Path file, Runnable action) throws IOException {
        Path absolute = file.toAbsolutePath();
        WatchService watchService = FileSystems.getDefault().newWatchService();
        // A WatchService watches directories rather than files, so the parent is registered. The
        // file itself need not exist yet.
        absolute.getParent().register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);

        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    WatchKey key = watchService.take();
                    for (WatchEvent<?> event : key.pollEvents()) {
                        // context() is the entry's name relative to the directory, so it is
                        // compared with the file name alone.
                        if (absolute.getFileName().equals(event.context())) {
                            action.run();
                        }
                    }
                    // Without reset the key queues no further events, and take would block
                    // forever.
                    key.reset();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "file-watcher-" + absolute.getFileName());
        // As a daemon, the thread does not keep the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.start();
    }
}
