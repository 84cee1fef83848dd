/*
 * Contract for a migration job that reports its exit code, progress and error count.
 */
package com.mi;

import java.io.IOException;

public interface Migrator {
    void deploy() throws IOException;

    void migrate();

    int getExitCode();

    double getProgress();

    int getErrors();
}
