/*
 * Stand-in for the native engine library "elravex" under Robolectric, where no engine, SDL or GPU
 * runs. The shadows below answer its entry point and GameActivity's four native methods: what they
 * receive is kept here and each call is appended as one line to the log file named by
 * PISTON_LOG_FILE, as the engine's log would be.
 */
package org.elravex.stubs;

import android.system.Os;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public final class Engine {
    public static volatile List<String> arguments = List.of();
    public static volatile int buttons;
    /** leftX, leftY, rightX, rightY, left2, right2 of the last updateTouch. */
    public static volatile int[] axes = new int[6];
    public static volatile boolean leftStick;
    public static volatile boolean rightStick;
    public static volatile int framegen;
    public static volatile int upscaler;
    public static volatile int model;

    private Engine() {
    }

    static synchronized void log(String line) {
        String path = Os.getenv("PISTON_LOG_FILE");
        if (path == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(new File(path), true)) {
            writer.write(line + "\n");
        } catch (IOException ignored) {
            // The engine keeps running without its log.
        }
    }

    static void runMain(String library, String function, Object arguments) {
        Engine.arguments = Arrays.asList((String[]) arguments);
        log(library + " " + function + " " + String.join(" ", Engine.arguments));
    }
}
