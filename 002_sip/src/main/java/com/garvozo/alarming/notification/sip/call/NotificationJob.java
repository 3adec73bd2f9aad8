package com.garvozo.alarming.notification.sip.call;

import com.garvozo.alarming.notification.sip.content.Script;
import com.garvozo.alarming.notification.sip.content.scripts.AlarmScriptFactory;
import com.garvozo.alarming.notification.sip.profile.CallProperties;
import com.garvozo.ignition.alarming.common.pipelines.DropoutCondition;
import com.garvozo.ignition.alarming.common.pipelines.NotificationBlockProperties;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.services.tts.TTSSpeed;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;

public class NotificationJob {
    public static final NotificationJob SENTINAL = new NotificationJob();

    private final Property<Boolean> allowedDelay = new BasicProperty<>("allowDelay", Boolean.class, Boolean.FALSE);

    private static long jobId = 0;

    // Used only for creating the sentinel
    private NotificationJob() {
        id = "_sentinal_";
    }

    String id;
    GatewayContext context;
    NotificationContext notifyContext;
    AlarmScriptFactory prototype;
    boolean fair = false;
    final List<CallInfo> calls = new ArrayList<>();
    int userPosition = 0;
    boolean finished = false;
    String profileName;
    String auditProfile;
    long lastCallTimeMS;
    long callWaitTimeMS;
    TTSSpeed ttsSpeed;

    public NotificationJob(GatewayContext context,
                           NotificationContext nContext,
                           AlarmScriptFactory prototype,
                           String profileName,
                           String auditProfile,
                           TTSSpeed ttsSpeed) {
        synchronized (NotificationJob.class) {
            id = String.format("NJob_%d", jobId++);
        }

        this.context = context;
        this.notifyContext = nContext;
        this.prototype = prototype;
        this.profileName = profileName;
        this.auditProfile = auditProfile;
        this.ttsSpeed = ttsSpeed;

        callWaitTimeMS = nContext.getNonNull(NotificationBlockProperties.TIME_BETWEEN_NOTIFICATIONS, 0L);

        // build the call list

        String jobDesc = createDescription(nContext);

        int retries = nContext.getNonNull(CallProperties.RetriesPerContact, 0);
        int delayBetweenRetries = nContext.getNonNull(CallProperties.DelayBetweenRetries, 1);
        boolean testMode = nContext.getNonNull(CallProperties.TestMode, Boolean.TRUE);

        for (int i = 0; i < retries + 1; i++) {
            List<String> numbers = phonesForUser(nContext.getUser());

            for (int j = 0; j < numbers.size(); j++) {
                String phone = numbers.get(j);

                if (StringUtils.isBlank(phone)) {
                    continue;
                }

                CallInfo c = new CallInfo(nContext.getUser(), phone, id, testMode);

                if (i > 0 && j == 0 && delayBetweenRetries > 0) {
                    c.setWaitTimeMS(delayBetweenRetries * 1000L);
                } else if ((nContext.getNonNull(allowedDelay, false) || j > 0 || i > 0) && callWaitTimeMS > 0) {
                    c.setWaitTimeMS(callWaitTimeMS);
                }

                c.setJobDescription(jobDesc);

                calls.add(c);
            }
        }

        nContext.set(allowedDelay, Boolean.TRUE);
    }

    protected String createDescription(NotificationContext nContext) {
        List<AlarmEvent> evts = nContext.getAlarmEvents();

        StringBuilder b = new StringBuilder(StringUtils.abbreviate(evts.get(0).getDisplayPathOrSource(), 50));

        if (evts.size() > 1) {
            b.append(" +").append(evts.size() - 1).append(" more");
        }
        return b.toString();
    }


    public List<CallInfo> getOutstandingCalls() {
        List<CallInfo> ret = new ArrayList<>();

        synchronized (calls) {
            for (int i = userPosition; i < calls.size(); i++) {
                ret.add(calls.get(i));
            }
        }

        return ret;
    }

    public int getCurrentUserPos() {
        return userPosition;
    }

    public int getTotalUsers() {
        return calls.size();
    }

    public String getId() {
        return id;
    }

    public boolean hasMoreUsers() {
        return userPosition < calls.size();
    }

    public boolean isFinished() {
        return finished || !hasMoreUsers() || !hasActiveEvents();
    }

    public boolean hasActiveEvents() {
        for (AlarmEvent e : notifyContext.getAlarmEvents()) {
            if (!DropoutCondition.drop(notifyContext.getDropoutConditions(), e)) {
                return true;
            }
        }

        return false;
    }

    public void run(Phone phone) throws Exception {
        if (finished) {
            return;
        }

        while (!isFinished()) {
            CallInfo call;

            synchronized (calls) {
                call = calls.get(userPosition++);
            }

            if (call.getWaitTimeMS() == 0) {
                call.setWaitTimeMS(getWaitTime());
            }

            Script script =
                    call.isTestMode()
                            ? new Script()
                            : prototype.buildScript(
                                    context, notifyContext, call.getUser(), profileName, auditProfile, ttsSpeed);

            auditCall(call, Phone.CallResult.Unknown, "call started");

            Phone.CallResult res = phone.placeCall(call, script);

            auditCall(call, res, "call completed");

            if (res == Phone.CallResult.Answered) {
                lastCallTimeMS = System.currentTimeMillis();
            }

            if (fair) {
                // Don't do more than 1 each invocation if we're trying to be fair.
                break;
            }
        }

        if (isFinished()) {
            finished = true;

            notifyContext.notificationDone();
        }
    }

    protected long getWaitTime() {
        long diff = System.currentTimeMillis() - lastCallTimeMS;

        long delay = diff >= 0 ? callWaitTimeMS - diff : 0L;

        if (delay < 1000) {
            return 0L;
        }

        return delay;
    }

    protected List<String> phonesForUser(User u) {
        List<String> ret = new ArrayList<>();

        for (ContactInfo ci : u.getContactInfo()) {
            if (ContactType.PHONE.getContactType().equals(ci.getContactType())) {
                ret.add(ci.getValue());
            }
        }

        return ret;
    }

    public void fail() {
        fail(new LocalizedString("sip.Failure.Unspecified"));
    }

    public void fail(LocalizedString msg) {
        finished = true;

        notifyContext.notificationFailed(msg);
    }

    protected void auditCall(CallInfo call, Phone.CallResult result, String action) {
        if (StringUtils.isBlank(auditProfile) || call.isTestMode()) {
            return;
        }

        try {
            AuditProfile p = context.getAuditManager().getProfile(auditProfile);

            if (p == null) {
                return;
            }

            AuditContext auditContext =
                    context.getAuditManager().getAuditContext()
                            .orElseGet(AuditContext.unknown(0));

            String qualifiedPath = auditContext.getPath().extend("notificationProfile", profileName).toString();

            for (AlarmEvent event : notifyContext.getAlarmEvents()) {
                // Audit each event individually - makes finding the relevant records easier.

                p.audit(auditContext
                        .toRecordBuilder()
                        .setAction(action)
                        .setActionTarget(
                                event.getSource().extend("evt", event.getId().toString()).toString())
                        .setActor(call.getUser().getPath().toString())
                        .setOriginatingSystem(qualifiedPath)
                        .setStatusCode(result == Phone.CallResult.Answered
                                ? DataQuality.GOOD_DATA.getIntValue()
                                : 0)
                        .build());
            }
        } catch (Exception e) {
            LogManager.getLogger(getClass()).error("Error auditing phone event.", e);
        }
    }

    @Override
    public String toString() {
        return String.format(
                "NotificationJob[id=%s, users=%d, events=%d]",
                getId(),
                calls.size(),
                notifyContext.getAlarmEvents().size());
    }
}
