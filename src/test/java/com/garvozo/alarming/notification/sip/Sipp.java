package com.garvozo.alarming.notification.sip;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * sipp (Debian package sip-tester) as the phone or the VoIP gateway, playing a scenario of src/test/resources/sipp
 * on 127.0.0.1. Scenario variables are given as name=value pairs (read as [$name] in the scenario).
 */
final class Sipp implements AutoCloseable {
    private final Process process;
    private final Path messages;

    private Sipp(Process process, Path messages) {
        this.process = process;
        this.messages = messages;
    }

    static Sipp start(String scenario, int port, String... variables) throws IOException {
        return start(scenario, port, 1, variables);
    }

    /** For a scenario that takes that many dialogs (e.g. a registration and a call, each with its own Call-ID). */
    static Sipp start(String scenario, int port, int dialogs, String... variables) throws IOException {
        // Each run gets its own temp directory, which holds messages.log and screen.log.
        Path dir = Files.createTempDirectory("sipp");
        Path messages = dir.resolve("messages.log");
        // The media port is port + 2. With -m, sipp exits after that many dialogs. With
        // -timeout_error, a scenario that hangs past 120 s exits with an error instead of passing.
        List<String> cmd = new ArrayList<>(List.of("sipp", "-sf", "src/test/resources/sipp/" + scenario,
            "-i", "127.0.0.1", "-p", String.valueOf(port), "-mi", "127.0.0.1", "-mp", String.valueOf(port + 2),
            "-m", String.valueOf(dialogs), "-nostdin", "-timeout", "120s", "-timeout_error", "-trace_msg", "-message_file", messages.toString()));
        for (String v : variables) {
            // The split limit of 2 keeps any '=' inside the value, so "media=31308" becomes -set
            // media 31308. A pair with no '=' throws here.
            String[] nameValue = v.split("=", 2);
            cmd.addAll(List.of("-set", nameValue[0], nameValue[1]));
        }
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
            .redirectOutput(dir.resolve("screen.log").toFile()).start();
        return new Sipp(p, messages);
    }

    /** Waits for the scenario to end; true when it passed. */
    boolean passed(long seconds) throws InterruptedException {
        // exitValue is read only after waitFor returned true, because on a running process it
        // would throw.
        return process.waitFor(seconds, TimeUnit.SECONDS) && process.exitValue() == 0;
    }

    /** The SIP messages sipp sent and received so far. */
    String messages() throws IOException {
        File f = messages.toFile();
        // This is empty until sipp has written its first message.
        return f.exists() ? Files.readString(messages) : "";
    }

    @Override
    public void close() {
        process.destroy();
    }
}
