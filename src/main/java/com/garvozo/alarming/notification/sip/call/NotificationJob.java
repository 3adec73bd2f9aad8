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

/**
 * A voice notification job: the list of calls to place for a user's phone numbers.
 */
public class NotificationJob {

    /**
     * A job that can be sent to a {@link java.util.concurrent.BlockingQueue#put(Object)} that actually has no work to do.
     */
    public final static NotificationJob SENTINAL = new NotificationJob();

    /**
     * This flag is stored on the NotificationContext, not on the job. It reads false until the
     * first job built for that context sets it to true.
     */
    private final Property<Boolean> allowedDelay = new BasicProperty<>("allowDelay", Boolean.class, Boolean.FALSE);

    /**
     * This counter is shared by every job. The constructor only advances it while holding the
     * NotificationJob.class lock, so job ids stay unique.
     */
    private static long jobId = 0;

    String id;
    GatewayContext context;
    NotificationContext notifyContext;
    AlarmScriptFactory prototype;
    boolean fair = false; // fair = true places 1 call per invocation of run()
    List<CallInfo> calls = new ArrayList<>();
    /**
     * Index into calls of the next call to place. Every entry from here on is outstanding.
     */
    int userPosition = 0;
    boolean finished = false;
    String profileName; // the name of the call profile this job came from
    String auditProfile;
    /**
     * Only set after an answered call. It stays 0 until then, so getWaitTime returns 0 for the
     * first call.
     */
    long lastCallTimeMS;
    long callWaitTimeMS;
    TTSSpeed ttsSpeed;

    /**
     * The calls list is empty, so hasMoreUsers is false and isFinished returns true without
     * reading notifyContext.
     */
    private NotificationJob() {
        this.id = "_sentinal_";
    }

    /**
     * Create a disposable job - either for dispatching to a queue
     * or for immediate execution.
     *
     * @param context         a valid {@link GatewayContext}.
     * @param nContext        the {@link NotificationContext} we'll be using to make the call.
     * @param prototype       the factory for creating {@link Script} instances to deliver
     * @param profileName     the name of the profile we came from
     * @param auditProfileName the name of the audit profile calls are recorded to, may be blank
     * @param ttsSpeed        the speed the script is spoken at
     */
    public NotificationJob(GatewayContext context, NotificationContext nContext, AlarmScriptFactory prototype, String profileName, String auditProfileName, TTSSpeed ttsSpeed) {
        synchronized (NotificationJob.class) {
            this.id = String.format("NJob_%d", jobId++);
        }
        this.context = context;
        this.notifyContext = nContext;
        this.prototype = prototype;
        this.profileName = profileName;
        this.auditProfile = auditProfileName;
        this.ttsSpeed = ttsSpeed;

        // A value of 0 means calls are not spaced apart.
        callWaitTimeMS = nContext.getNonNull(NotificationBlockProperties.TIME_BETWEEN_NOTIFICATIONS, 0L);

        String jobDesc = createDescription(nContext);

        // Set up call information
        final int retries
            = nContext.getNonNull(CallProperties.RetriesPerContact, 0);
        // Converted to milliseconds below. For example, 5 becomes a 5000 ms wait before the first
        // phone of each retry pass.
        final int delayBetweenRetries
            = nContext.getNonNull(CallProperties.DelayBetweenRetries, 1);  // in seconds

        // Test mode plays an empty Script and skips auditing.
        final boolean testMode
            = nContext.getNonNull(CallProperties.TestMode, true);

        // Makes retries + 1 passes over all of the user's phones. For example, 2 retries and
        // phones A and B give A, B, A, B, A, B. Numbers are read again on every pass.
        for (int i = 0; i < retries + 1; i++) { // retry
            List<String> numbers = phonesForUser(nContext.getUser());
            for (int j = 0; j < numbers.size(); j++) { // phones
                String phone = numbers.get(j);
                if (StringUtils.isBlank(phone)) {
                    continue;
                }
                CallInfo c = new CallInfo(nContext.getUser(), phone, id, testMode);
                // Only the first phone of a retry pass uses the retry delay. Later phones, later
                // passes, or a context already used by an earlier job take callWaitTimeMS. The
                // very first call keeps 0, and run() computes its wait then.
                if (i > 0 && j == 0 && delayBetweenRetries > 0) {
                    c.setWaitTimeMS(delayBetweenRetries * 1000L);
                } else if (nContext.getNonNull(allowedDelay, false) || j > 0 || i > 0) {
                    if (callWaitTimeMS > 0) {
                        // retries are taken as implicitly okay. If you're retrying then it's
                        // *definitely* okay - but still respect a preset wait if one exists
                        c.setWaitTimeMS(callWaitTimeMS);
                    }
                }
                c.setJobDescription(jobDesc);

                calls.add(c);
            }
        }

        // Later jobs for this context may wait before their first call.
        nContext.set(allowedDelay, true);
    }

    /**
     * Describe what's going on in this job: the display path of the first event, followed by the number of
     * other events.
     */
    protected String createDescription(NotificationContext nContext) {
        List<AlarmEvent> evts = nContext.getAlarmEvents();
        // Needs at least one event, because an empty list throws here. The path is cut to 50
        // characters. Three events give "path +2 more".
        StringBuilder b = new StringBuilder(StringUtils.abbreviate(evts.get(0).getDisplayPathOrSource(),50));
        if (evts.size() > 1) {
            b.append(" +").append(evts.size()-1).append(" more");
        }
        return b.toString();
    }


    /**
     * This returns calls that have not yet been placed, but will be.
     *
     * @return the list.
     */
    public List<CallInfo> getOutstandingCalls() {
        List<CallInfo> ret = new ArrayList<>();
        // Copied under the same lock that run() holds while advancing userPosition.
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
        // Counts call entries, one per phone per pass, rather than distinct users.
        return calls.size();
    }

    public String getId() {
        return id;
    }

    public boolean hasMoreUsers() {
        return userPosition < calls.size();
    }

    /**
     * Has this call finished, either by being complete or by running out of active events?
     *
     * @return Whether this job is finished - nothing more to do in it
     */
    public boolean isFinished() {
        // Ordered so that hasActiveEvents, which reads notifyContext, is evaluated last.
        return finished || !hasMoreUsers() || !hasActiveEvents();
    }

    /**
     * Returns true if have any active alarm events in this job. If false, there is no point
     * in continuing. This still might be overly optimistic. We could have events and still be having
     * our dropout suppressed because of ACK or shelve.
     */
    public boolean hasActiveEvents() {
        for (AlarmEvent e : notifyContext.getAlarmEvents()) {
            // An event stays active unless its dropout conditions drop it.
            if (!DropoutCondition.drop(notifyContext.getDropoutConditions(), e)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Execute the voice notification job. This exercises all the phones listed in the call data, unless
     * the call list has indicated it only executes one at a time.  It also respects dropout conditions
     * and will stop calling an alarm once it's evaluated under the conditions provided (if any).
     *
     * @param phone a {@link Phone} capable of executing the notification script
     * @throws Exception On a variety of problems - I/O, bad script, etc.
     */
    public void run(Phone phone) throws Exception {
        if (finished){  //quit early if the job is already finished
            return;
        }
        while (true) {
            if (isFinished()) {
                break;
            }
            CallInfo call = null;
            synchronized (calls) {
                // The position advances before the call is placed, so an entry whose call throws
                // is not picked again.
                call = calls.get(userPosition++);
            }
            // A wait of 0 means nothing was preset, so the wait is derived from the last answered
            // call.
            if (call.getWaitTimeMS() == 0) // may have been set by caller, i.e. retrying
            {
                call.setWaitTimeMS(getWaitTime());
            }
            Script script = call.isTestMode() ? new Script() : prototype.buildScript(context, notifyContext, call.getUser(), profileName, auditProfile, ttsSpeed);
            // Each call is audited twice: first with an Unknown result, then with the real one.
            auditCall(call, Phone.CallResult.Unknown, "call started");
            Phone.CallResult res = phone.placeCall(call, script);
            auditCall(call, res, "call completed");
            if (res == Phone.CallResult.Answered) {
                lastCallTimeMS = System.currentTimeMillis();
            }
            // In fair mode one call is placed per run(), and the caller has to invoke run() again
            // for the rest.
            if (fair) {
                break;
            }
        }
        // Because finished is checked on entry, run() reports notificationDone at most once.
        if (isFinished()) {
            finished=true;
            notifyContext.notificationDone();
        }
    }



    protected long getWaitTime() {
        long diff = System.currentTimeMillis() - lastCallTimeMS;
        // Example: with callWaitTimeMS 30000 and an answer 10000 ms ago, the delay is 20000. With
        // an answer 29500 ms ago, the delay is 500 and is skipped. A clock that moved backwards
        // gives 0.
        long delay = diff >= 0 ? callWaitTimeMS - diff : 0;
        if (delay < 1000){ // delays under 1 sec (including negatives) are skipped
            return 0;
        } else {
            return delay;
        }
    }

    /**
     * Returns all numbers listed for a user. This will cause some weirdness if someone has a toll-free number
     * and a toll number. But if they do, we might as well try both?
     *
     * @param u the user from which to get all numbers
     * @return a list of all numbers listed. The items are not guaranteed unique, may contain dashes, letters, and other amusing characters...
     */
    protected List<String> phonesForUser(User u) {
        List<String> ret = new ArrayList<>();
        for (ContactInfo ci : u.getContactInfo()) {
            // Keeps only PHONE contacts, in their listed order, without removing duplicates.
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
        // Marking the job finished makes any later run() return at once.
        finished = true;
        notifyContext.notificationFailed(msg);
    }

    protected void auditCall(CallInfo call, Phone.CallResult result, String action) {
        // Nothing is audited when no profile is named or in test mode.
        if (StringUtils.isBlank(auditProfile) || call.isTestMode()) {
            return;
        }

        try {
            AuditProfile p = context.getAuditManager().getProfile(auditProfile);

            if (p != null) {
                AuditContext auditContext = context.getAuditManager().getAuditContext().orElseGet(AuditContext.UNKNOWN);
                String qualifiedPath = auditContext.getPath().extend("notificationProfile",profileName).toString();

                // One record is written per alarm event. The status is GOOD_DATA's value only for
                // an answered call and 0 otherwise.
                for (AlarmEvent event : notifyContext.getAlarmEvents()){
                    p.audit(auditContext.toRecordBuilder()
                        .setAction(action)
                        .setActionTarget(event.getSource().extend("evt", event.getId().toString()).toString())
                        .setActor(call.getUser().getPath().toString())
                        .setOriginatingSystem(qualifiedPath)
                        .setStatusCode(result == Phone.CallResult.Answered ? DataQuality.GOOD_DATA.getIntValue() : 0)
                        .build());
                }
            }
        }
        catch (Exception e) {
            // Audit errors are logged and swallowed, so they never stop a call.
            LogManager.getLogger(getClass()).error("Error auditing phone event.", e);
        }
    }

    @Override
    public String toString() {
        return String.format("NotificationJob[id=%s, users=%d, events=%d]", getId(),calls.size(), notifyContext == null ? 0 : notifyContext.getAlarmEvents().size());
    }

}
