// Stand-in for the gateway host (com.garvozo.ignition): the settings file of the stand-in gateway (JSON).
package com.garvozo.ignition.gateway;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Field names are the JSON names; everything may be left out (the defaults below). */
public class StandInSettings {
    /** HTTP port on 127.0.0.1 (0: no web server). */
    public int httpPort = 8088;
    /** Start as the backup (cold) gateway of a redundant pair. */
    public boolean startAsBackup = false;
    /** The trial licence runs out this many minutes after the start. */
    public double trialMinutes = 120;
    public Pipeline pipeline = new Pipeline();
    public List<Profile> profiles = new ArrayList<>();
    public List<UserSettings> users = new ArrayList<>();

    /** A voice notification profile. */
    public static class Profile {
        /** "record" (legacy internal-DB profile) or "config" (config resource through the extension point). */
        public String type = "record";
        public String name;
        /** The VoIP gateway, host[:port]. */
        public String host;
        public String username;
        /** No password: no registration. */
        public String password;
        public String authId;
        public String outboundProxy;
        public int sipPort = 5060;
        public int rtpPort = 8000;
        public String localAddress;
        public String backupLocalAddress;
        public String publicAddress;
        public int answerTimeout = 60;
        public int maxCallDuration = 5;
        public int maxQueue = 10;
        public int maxWait = 10;
        /** Slow, Normal, Fast. */
        public String voiceRate = "Normal";
        /** Name of an audit profile (created by the gateway), or none. */
        public String auditProfile;
        public boolean mediaDebug = false;
    }

    /** What the alarm pipeline's notification block sets; a raise command can change each. */
    public static class Pipeline {
        public boolean requirePin = false;
        public boolean allowAck = true;
        public boolean testMode = false;
        public int retries = 0;
        /** Seconds. */
        public int delayBetweenRetries = 0;
        /** Seconds between two notifications of one user. */
        public int timeBetweenNotifications = 0;
        /** Acknowledged, Cleared, Shelved. */
        public List<String> dropoutConditions = List.of("Acknowledged", "Cleared", "Shelved");
    }

    public static class UserSettings {
        public String name;
        public String firstName;
        public String lastName;
        public List<String> phones = new ArrayList<>();
        public String pin;
        /** A locale code: "en", "es", "en_GB". */
        public String language;
    }

    public static StandInSettings load(Path file) throws IOException {
        try (Reader r = Files.newBufferedReader(file)) {
            StandInSettings s = new Gson().fromJson(r, StandInSettings.class);
            if (s == null) {
                throw new IOException("Empty settings file " + file);
            }
            return s;
        }
    }
}
