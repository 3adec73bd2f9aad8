// Stand-in for the gateway host (com.garvozo.ignition): a small gateway that loads the SIP module and takes typed commands.
package com.garvozo.ignition.gateway;

import com.garvozo.alarming.notification.sip.SipModuleHook;
import com.garvozo.alarming.notification.sip.content.tts.TtsTestManager;
import com.garvozo.alarming.notification.sip.profile.CallScriptConfig;
import com.garvozo.alarming.notification.sip.profile.ScriptSettingsRecord;
import com.garvozo.alarming.notification.sip.profile.SipNotificationProfileConfig;
import com.garvozo.alarming.notification.sip.profile.SipNotificationProfileExtensionPoint;
import com.garvozo.alarming.notification.sip.profile.SipNotificationProfileType;
import com.garvozo.alarming.notification.sip.profile.SipNotificationSettingsRecord;
import com.garvozo.alarming.notification.sip.profile.UserProperties;
import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.alarming.common.pipelines.DropoutCondition;
import com.garvozo.ignition.alarming.common.pipelines.NotificationBlockProperties;
import com.garvozo.ignition.alarming.notification.AlarmNotificationManager;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileConfig;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileRecord;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.audit.AuditProfileRecord;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.localdb.PersistenceInterface;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.secrets.SecretConfig;
import com.garvozo.ignition.gateway.services.tts.TTSEngineManager;
import com.garvozo.ignition.gateway.services.tts.TTSSpeed;
import com.garvozo.ignition.gateway.web.GatewayWebServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.core.LoggerContext;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SQuery;

/**
 * Does the host's part and no more: builds the host, loads {@link SipModuleHook} (resource types, extension points and
 * migrations taken from the hook, migrations run, setup, startup, services ready), creates and starts the profiles of
 * the settings file, serves HTTP on 127.0.0.1 and reads commands ({@code help} lists them). Lines starting with
 * "[host]" are what the host sees.
 * <p>
 * Run: {@code StandInGateway <settings.json>}.
 */
public class StandInGateway {
    private static final Pattern TOKEN = Pattern.compile("(\\w+)=\"([^\"]*)\"|\"([^\"]*)\"|(\\S+)");
    /** Pipeline options (settings and raise command) -> the notification profile property they set. */
    private static final Map<String, String> PROFILE_PROPERTIES = Map.of(
        "requirePin", "voice.requirePin",
        "allowAck", "voice.allowAck",
        "testMode", "testMode",
        "retries", "retriesPerContact",
        "delayBetweenRetries", "delayBetweenRetries");

    private final StandInSettings settings;
    private final PrintStream out;
    private GatewayContext context;
    private LicenseState license;
    private SipModuleHook hook;
    private AlarmNotificationManager notificationManager;
    private GatewayWebServer webServer;
    private Thread statusWatcher;
    private int notificationCount;

    public StandInGateway(StandInSettings settings, PrintStream out) {
        this.settings = settings;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: StandInGateway <settings.json>");
            System.exit(2);
        }
        StandInGateway gateway = new StandInGateway(StandInSettings.load(Path.of(args[0])), System.out);
        try {
            gateway.start();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        gateway.out.print("> ");
        while ((line = in.readLine()) != null && gateway.execute(line)) {
            gateway.out.print("> ");
        }
        gateway.stop();
        System.exit(0);
    }

    public GatewayContext getContext() {
        return context;
    }

    public SipModuleHook getHook() {
        return hook;
    }

    public AlarmNotificationManager getNotificationManager() {
        return notificationManager;
    }

    private void host(String format, Object... args) {
        String.format(format, args).lines().forEach(line -> out.println("[host] " + line));
    }

    // ---- start and stop ----

    public void start() throws Exception {
        File tempDir = Files.createTempDirectory("standin-gateway").toFile();
        // MaryTTS (the module's TTS engine) puts its own logging configuration in place when it starts, logging to
        // <mary.base>/log/server.log: point it at the gateway's temp folder; loadModule() restores the gateway's.
        System.setProperty("mary.base", tempDir.getPath());
        context = new GatewayContext(tempDir, settings.startAsBackup ? ActivityLevel.Cold : ActivityLevel.Active);
        license = new LicenseState(Instant.now(), Duration.ofSeconds(Math.round(settings.trialMinutes * 60)));
        host("gateway started (%s), trial licence until %s", context.getRedundancyManager().getCurrentState(),
            license.getTrialEnd());
        addUsers();
        loadModule();
        startServices();
        for (StandInSettings.Profile p : settings.profiles) {
            if (p.auditProfile != null && !p.auditProfile.isBlank()
                && context.getAuditManager().getProfile(p.auditProfile) == null) {
                context.getAuditManager().addProfile(p.auditProfile);
                host("audit profile '%s' created", p.auditProfile);
            }
        }
        for (StandInSettings.Profile p : settings.profiles) {
            createProfile(p);
        }
        if (settings.httpPort > 0) {
            webServer = new GatewayWebServer(context);
            webServer.mount(hook);
            webServer.start(settings.httpPort);
            host("web server on http://127.0.0.1:%d/", settings.httpPort);
        }
        statusWatcher = new Thread(this::watchStatus, "standin-status-watcher");
        statusWatcher.setDaemon(true);
        statusWatcher.start();
    }

    private void addUsers() {
        for (StandInSettings.UserSettings u : settings.users) {
            User user = new User("default", u.name);
            user.set(User.FirstName, u.firstName);
            user.set(User.LastName, u.lastName);
            user.set(User.Language, u.language);
            user.set(UserProperties.PIN, u.pin);
            for (String phone : u.phones) {
                user.getContactInfo().add(new ContactInfo(ContactType.PHONE.getContactType(), phone));
            }
            context.getUserSourceManager().addUser(user);
        }
    }

    /** As the gateway loads a module: take what the hook gives, migrate, setup, startup. */
    private void loadModule() throws Exception {
        hook = new SipModuleHook();
        ConfigurationManager config = context.getConfigurationManager();
        hook.getResourceTypeMetas().forEach(config::registerResourceType);
        hook.getExtensionPoints().forEach(config::registerExtensionPoint);
        for (IdbMigrationStrategy strategy : hook.getRecordMigrationStrategies()) {
            config.migrate(strategy, context.getPersistenceInterface());
        }
        hook.setup(context);
        URL logConfig = StandInGateway.class.getResource("/log4j2.xml");
        if (logConfig != null) {
            LoggerContext.getContext(false).setConfigLocation(logConfig.toURI());
        }
        hook.startup(license);
        host("module %s set up and started", hook.getClass().getSimpleName());
    }

    /** The platform's TTS service, then the alarm notification service; subscribers are told. */
    private void startServices() {
        context.getModuleServicesManager().registerService(TTSEngineManager.class, new TTSEngineManager());
        notificationManager = new AlarmNotificationManager(context);
        context.getModuleServicesManager().registerService(AlarmNotificationContext.class,
            new AlarmNotificationContext(notificationManager));
        host("services ready: TTSEngineManager, AlarmNotificationContext");
    }

    private void createProfile(StandInSettings.Profile p) {
        try {
            AlarmNotificationProfile profile = "config".equals(p.type) ? createConfigProfile(p) : createRecordProfile(p);
            if (profile != null) {
                host("profile '%s' (%s) created and started", p.name, p.type);
            }
        } catch (Exception e) {
            host("profile '%s' refused: %s", p.name, e.getMessage());
        }
    }

    /** A legacy profile: profile record + settings record in the internal DB, created through the profile type. */
    private AlarmNotificationProfile createRecordProfile(StandInSettings.Profile p) throws Exception {
        PersistenceInterface db = context.getPersistenceInterface();
        AlarmNotificationProfileRecord profileRecord = db.createNew(AlarmNotificationProfileRecord.META);
        profileRecord.setString(AlarmNotificationProfileRecord.Name, p.name);
        profileRecord.setString(AlarmNotificationProfileRecord.Type, SipNotificationProfileType.TYPE_ID);
        db.save(profileRecord);

        SipNotificationSettingsRecord s = db.createNew(SipNotificationSettingsRecord.META);
        s.setObject(SipNotificationSettingsRecord.ProfileId, profileRecord.getId());
        Map<SFieldMeta, Object> values = new LinkedHashMap<>();
        values.put(SipNotificationSettingsRecord.Host, p.host);
        values.put(SipNotificationSettingsRecord.Username, p.username);
        values.put(SipNotificationSettingsRecord.Password, p.password);
        values.put(SipNotificationSettingsRecord.AuthId, p.authId);
        values.put(SipNotificationSettingsRecord.OutboundProxy, p.outboundProxy);
        values.put(SipNotificationSettingsRecord.SipPort, p.sipPort);
        values.put(SipNotificationSettingsRecord.RtpPort, p.rtpPort);
        values.put(SipNotificationSettingsRecord.LocalAddress, p.localAddress);
        values.put(SipNotificationSettingsRecord.BackupLocalAddress, p.backupLocalAddress);
        values.put(SipNotificationSettingsRecord.PublicAddress, p.publicAddress);
        values.put(SipNotificationSettingsRecord.AnswerTimeout, p.answerTimeout);
        values.put(SipNotificationSettingsRecord.MaxCallDuration, p.maxCallDuration);
        values.put(SipNotificationSettingsRecord.MaxQueue, p.maxQueue);
        values.put(SipNotificationSettingsRecord.MaxWait, p.maxWait);
        values.put(SipNotificationSettingsRecord.VoiceRate, p.voiceRate);
        values.put(SipNotificationSettingsRecord.MediaDebugEnabled, p.mediaDebug);
        values.forEach((field, value) -> {
            if (value != null && !value.toString().isBlank()) {
                s.setObject(field, value);
            }
        });
        if (p.auditProfile != null && !p.auditProfile.isBlank()) {
            AuditProfileRecord audit = db.queryOne(new SQuery<>(AuditProfileRecord.META)
                .eq(AuditProfileRecord.Name, p.auditProfile));
            s.setObject(SipNotificationSettingsRecord.AuditProfileId, audit.getId());
        }
        db.save(s);
        return notificationManager.createProfile(profileRecord);
    }

    /** A profile kept as config resource: stored as JSON, decoded, created through the extension point. */
    private AlarmNotificationProfile createConfigProfile(StandInSettings.Profile p) throws Exception {
        SipNotificationProfileConfig config = new SipNotificationProfileConfig(
            new SipNotificationProfileConfig.VoipGateway(blankToNull(p.host), blankToNull(p.username),
                p.password == null || p.password.isBlank() ? null : SecretConfig.embedded(p.password),
                blankToNull(p.outboundProxy)),
            new SipNotificationProfileConfig.CallSettings(p.answerTimeout, p.maxQueue, p.maxWait, p.maxCallDuration,
                false, TTSSpeed.valueOf(p.voiceRate)),
            new SipNotificationProfileConfig.Advanced(blankToNull(p.authId), p.sipPort, p.rtpPort,
                blankToNull(p.localAddress), blankToNull(p.backupLocalAddress), blankToNull(p.publicAddress),
                p.mediaDebug),
            blankToNull(p.auditProfile));
        ConfigurationManager configManager = context.getConfigurationManager();
        configManager.createResource(AlarmNotificationProfileConfig.META, p.name, new ExtensionPointConfig<>(
            SipNotificationProfileExtensionPoint.TYPE_ID, new AlarmNotificationProfileConfig(true), config));
        return notificationManager.createProfile(configManager.getResource(AlarmNotificationProfileConfig.META,
            p.name).orElseThrow());
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s;
    }

    /** Prints each profile's status when it changes, and a profile the host created again (its settings saved). */
    private void watchStatus() {
        Map<String, String> last = new HashMap<>();
        Map<String, AlarmNotificationProfile> started = new HashMap<>();
        while (!Thread.currentThread().isInterrupted()) {
            for (String name : notificationManager.getProfileNames()) {
                AlarmNotificationProfile p = notificationManager.getProfile(name);
                AlarmNotificationProfile before = p == null ? null : started.put(name, p);
                if (before != null && before != p) {
                    host("profile '%s' created and started again", name);
                }
                String status = p == null ? null : p.getStatus().toString();
                if (status != null && !status.equals(last.put(name, status))) {
                    host("profile '%s' status: %s", name, status);
                }
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Shuts the profiles and the module down, as the gateway does when it stops. */
    public void stop() {
        if (statusWatcher != null) {
            statusWatcher.interrupt();
        }
        for (String name : notificationManager.getProfileNames()) {
            notificationManager.removeProfile(name);
            host("profile '%s' shut down", name);
        }
        hook.shutdown();
        hook.getExtensionPoints().forEach(context.getConfigurationManager()::unregisterExtensionPoint);
        hook.getResourceTypeMetas().forEach(context.getConfigurationManager()::unregisterResourceType);
        host("module shut down");
        if (webServer != null) {
            webServer.stop();
        }
    }

    // ---- commands ----

    /** Runs one command line; false for quit. */
    public boolean execute(String line) {
        List<String> words = tokens(line);
        if (words.isEmpty()) {
            return true;
        }
        try {
            switch (words.get(0)) {
                case "raise" -> raise(words);
                case "clear" -> context.getAlarmManager().clear(event(words).getId());
                case "shelve" -> context.getAlarmManager().shelve(event(words).getId());
                case "ack" -> ack(words);
                case "alarms" -> alarms();
                case "status" -> status();
                case "audit" -> audit(words);
                case "redundancy" -> context.getRedundancyManager().setActivityLevel(level(words));
                case "module" -> module();
                case "quit", "exit" -> {
                    return false;
                }
                default -> help();
            }
        } catch (RuntimeException e) {
            host("error: %s", e.getMessage() == null ? e : e.getMessage());
        }
        return true;
    }

    private static List<String> tokens(String line) {
        List<String> words = new ArrayList<>();
        Matcher m = TOKEN.matcher(line);
        while (m.find()) {
            words.add(m.group(1) != null ? m.group(1) + "=" + m.group(2) : m.group(3) != null ? m.group(3) : m.group(4));
        }
        return words;
    }

    private void help() {
        out.println("""
            raise <user> <displayPath>[,<displayPath>...] [options]   raise alarms and notify the user; options:
                  name=<alarm name>  profile=<profile>  message="<custom message>"  cleared (raise as cleared)
                  pin|nopin  ack|noack  test|notest  retries=<n>  delay=<s between retries>
                  between=<s between notifications>  dropout=Acknowledged,Cleared,Shelved|none
            clear <n> | shelve <n> | ack <n> [user]    change alarm n (as numbered by 'alarms') on the host side
            alarms                                     alarms with state and who acknowledged them
            status                                     each profile's status
            audit [profile]                            records of the audit profile(s)
            redundancy active|warm|cold                switch this gateway's redundancy activity level
            module                                     what the host holds from the module
            quit""");
    }

    private AlarmEvent event(List<String> words) {
        List<AlarmEvent> events = context.getAlarmManager().getEvents();
        int n = Integer.parseInt(words.get(1));
        if (n < 1 || n > events.size()) {
            throw new IllegalArgumentException("No alarm " + n);
        }
        return events.get(n - 1);
    }

    private ActivityLevel level(List<String> words) {
        String w = words.size() > 1 ? words.get(1) : "";
        for (ActivityLevel l : ActivityLevel.values()) {
            if (l.name().equalsIgnoreCase(w)) {
                return l;
            }
        }
        throw new IllegalArgumentException("redundancy active|warm|cold");
    }

    private void ack(List<String> words) {
        AlarmEvent e = event(words);
        EventData data = new EventData();
        String userName = words.size() > 2 ? words.get(2) : "admin";
        User user = context.getUserSourceManager().getUser(userName);
        data.set(CommonAlarmProperties.AckUser, user != null ? user.getPath() : new User("default", userName).getPath());
        context.getAlarmManager().acknowledge(List.of(e.getId()), data);
    }

    /** The alarm pipeline: events, a notification context with the block's properties, the profile's sendNotification. */
    private void raise(List<String> words) {
        if (words.size() < 3) {
            throw new IllegalArgumentException("raise <user> <displayPath>[,...] [options]");
        }
        User user = context.getUserSourceManager().getUser(words.get(1));
        if (user == null) {
            throw new IllegalArgumentException("No user " + words.get(1));
        }
        StandInSettings.Pipeline defaults = settings.pipeline;
        Map<String, Object> block = new HashMap<>(Map.of("requirePin", defaults.requirePin,
            "allowAck", defaults.allowAck, "testMode", defaults.testMode, "retries", defaults.retries,
            "delayBetweenRetries", defaults.delayBetweenRetries));
        long between = defaults.timeBetweenNotifications;
        Set<DropoutCondition> dropout = defaults.dropoutConditions.stream().map(DropoutCondition::valueOf)
            .collect(Collectors.toSet());
        String alarmName = "Alarm";
        String profileName = notificationManager.getProfileNames().isEmpty() ? null
            : notificationManager.getProfileNames().get(0);
        String message = null;
        AlarmStateTransition state = AlarmStateTransition.Active;
        for (String option : words.subList(3, words.size())) {
            String[] kv = option.split("=", 2);
            String value = kv.length > 1 ? kv[1] : null;
            switch (kv[0]) {
                case "name" -> alarmName = value;
                case "profile" -> profileName = value;
                case "message" -> message = value;
                case "cleared" -> state = AlarmStateTransition.Clear;
                case "pin", "nopin" -> block.put("requirePin", kv[0].equals("pin"));
                case "ack", "noack" -> block.put("allowAck", kv[0].equals("ack"));
                case "test", "notest" -> block.put("testMode", kv[0].equals("test"));
                case "retries" -> block.put("retries", Integer.parseInt(value));
                case "delay" -> block.put("delayBetweenRetries", Integer.parseInt(value));
                case "between" -> between = Long.parseLong(value);
                case "dropout" -> dropout = "none".equals(value) ? Set.of() : Arrays.stream(value.split(","))
                    .map(DropoutCondition::valueOf).collect(Collectors.toSet());
                default -> throw new IllegalArgumentException("Unknown option " + option);
            }
        }
        AlarmNotificationProfile profile = profileName == null ? null : notificationManager.getProfile(profileName);
        if (profile == null) {
            throw new IllegalArgumentException("No profile " + profileName);
        }

        List<AlarmEvent> events = new ArrayList<>();
        for (String displayPath : words.get(2).split(",")) {
            AlarmEvent e = context.getAlarmManager().createEvent(displayPath, alarmName, state);
            if (message != null) {
                Property<?> custom = context.getAlarmManager().getPropertyResolver().resolve("voip.customMessage");
                if (custom == null) {
                    throw new IllegalStateException("No module registered the custom message alarm property");
                }
                setValue(e, custom, message);
            }
            events.add(e);
        }
        int n = ++notificationCount;
        String what = "notification #%d to %s (%s) via '%s'".formatted(n, user.get(User.Username),
            events.stream().map(AlarmEvent::getDisplayPathOrSource).collect(Collectors.joining(", ")), profile.getName());
        NotificationContext ctx = new NotificationContext(events, user, dropout, new NotificationContext.Outcome() {
            @Override
            public void done() {
                host("%s: done", what);
            }

            @Override
            public void failed(LocalizedString msg) {
                host("%s: failed: %s [%s]", what, msg, msg.getKey());
            }
        });
        for (Property<?> p : profile.getProperties()) {
            PROFILE_PROPERTIES.forEach((option, propertyName) -> {
                if (propertyName.equals(p.getName())) {
                    setValue(ctx, p, block.get(option));
                }
            });
        }
        ctx.set(NotificationBlockProperties.TIME_BETWEEN_NOTIFICATIONS, between * 1000);
        host("%s sent (alarm(s) %s)", what, events.stream().map(e -> String.valueOf(
            context.getAlarmManager().getEvents().indexOf(e) + 1)).collect(Collectors.joining(",")));
        profile.setContextMap(Map.of("notification", String.valueOf(n), "user", user.get(User.Username)));
        try {
            profile.sendNotification(ctx);
        } finally {
            profile.setContextMap(null);
        }
    }

    private static <T> void setValue(BasicPropertySet set, Property<T> property, Object value) {
        set.set(property, property.getType().cast(value));
    }

    private void alarms() {
        List<AlarmEvent> events = context.getAlarmManager().getEvents();
        for (int i = 0; i < events.size(); i++) {
            AlarmEvent e = events.get(i);
            boolean acked = e.getOrDefault(CommonAlarmProperties.IsAcked);
            host("%d. %s %s %s%s%s  (%s)", i + 1, e.getDisplayPathOrSource(), e.get(CommonAlarmProperties.Name),
                e.getOrDefault(CommonAlarmProperties.EventState),
                acked ? ", acknowledged by " + e.get(CommonAlarmProperties.AckUser) : ", not acknowledged",
                e.getOrDefault(CommonAlarmProperties.IsShelved) ? ", shelved" : "", e.getId());
        }
        if (events.isEmpty()) {
            host("no alarms");
        }
    }

    private void status() {
        host("redundancy: %s; trial licence %s", context.getRedundancyManager().getCurrentState(),
            license.isTrialExpired() ? "expired" : "until " + license.getTrialEnd());
        for (String name : notificationManager.getProfileNames()) {
            host("profile '%s': %s", name, notificationManager.getProfile(name).getStatus());
        }
    }

    private void audit(List<String> words) {
        List<String> names = words.size() > 1 ? List.of(words.get(1)) : settings.profiles.stream()
            .map(p -> p.auditProfile).filter(a -> a != null && !a.isBlank()).distinct().toList();
        for (String name : names) {
            AuditProfile profile = context.getAuditManager().getProfile(name);
            if (profile == null) {
                host("no audit profile '%s'", name);
                continue;
            }
            host("audit profile '%s': %d record(s)", name, profile.getRecords().size());
            profile.getRecords().forEach(r -> host("  %s", r));
        }
    }

    /** What the host holds from the module. */
    private void module() {
        host("bundle 'sip': sip.ProfileType.Name = %s", BundleUtil.get().getString("sip.ProfileType.Name"));
        host("contact types: %s", context.getUserSourceManager().getContactTypes());
        host("user properties: %s", context.getUserSourceManager().getUserProperties().stream()
            .map(Property::getName).toList());
        host("extended alarm properties: %s", context.getAlarmManager().getExtendedConfigProperties().stream()
            .map(Property::getName).toList());
        host("script records: %s", context.getPersistenceInterface().query(new SQuery<>(ScriptSettingsRecord.META))
            .stream().map(r -> r.getLocale() + " (" + r.getString(ScriptSettingsRecord.Greeting) + ")").toList());
        TTSEngineManager tts = context.getModuleServicesManager().getService(TTSEngineManager.class);
        host("TTS engine held by the module: %s; voices: %s",
            TtsTestManager.get().getEngine() == null ? "none" : TtsTestManager.get().getEngine().getId(),
            tts == null ? "no TTS service" : tts.getVoices());
        host("module subscribed to AlarmNotificationContext: %s",
            context.getModuleServicesManager().isSubscribed(AlarmNotificationContext.class, hook));
        host("profile types: %s", notificationManager.getProfileTypes().stream().map(t -> t.getTypeId()).toList());
        host("extension points: %s", context.getConfigurationManager().getExtensionPoints().stream()
            .map(ExtensionPoint::getTypeId).toList());
        host("resource types: %s", context.getConfigurationManager().getResourceTypes().stream()
            .map(ResourceTypeMeta::getResourceType).toList());
        host("migration strategies: %s", hook.getRecordMigrationStrategies().stream()
            .map(IdbMigrationStrategy::getStrategyName).toList());
        host("call scripts: %s", context.getConfigurationManager().getResources(CallScriptConfig.RESOURCE_TYPE)
            .stream().map(Resource::getResourcePath).map(r -> r.getName()).toList());
    }
}
