package com.garvozo.alarming.notification.sip.call;

import com.garvozo.alarming.notification.sip.content.PeersScriptDirector;
import com.garvozo.alarming.notification.sip.content.Script;
import com.garvozo.alarming.notification.sip.content.scripts.NoCompatibleScriptOrVoiceException;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimeUnits;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import net.sourceforge.peers.Config;
import net.sourceforge.peers.Log4JLogger;
import net.sourceforge.peers.sip.Utils;
import net.sourceforge.peers.sip.core.useragent.SipListener;
import net.sourceforge.peers.sip.core.useragent.UserAgent;
import net.sourceforge.peers.sip.transport.SipMessage;
import net.sourceforge.peers.sip.transport.SipRequest;
import net.sourceforge.peers.sip.transport.SipResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Priority;
import org.jetbrains.annotations.Nullable;

/**
 * The CallManager wraps the SIP user agent, and is also a queue (backed by a BlockingQueue) of calls. It will
 * continuously take calls from the queue and process them in order.
 */
public class CallManager implements Phone {

    /**
     * Milliseconds between SIP registration retries after a failure: 60000 ms, i.e. one minute.
     */
    private static final int REGISTER_RETRY_DELAY = 60000;


    /**
     * The States represent the broad range of states that the entire phone system can be in.
     *
     * <P>Unknown ->[register]-> Registering -> Registered
     * <P>Unknown ->[register]-> Registering -> Error
     */
    public enum CMState {
        Unknown,        // Used only if no registration has been attempted
        Registering,
        Registered,
        /**
         * Also entered when the user agent fails to construct. In that case userAgent stays null,
         * so no registration is ever retried and the state stays Errored.
         */
        Errored
    }

    LoggerEx log = LoggerEx.newBuilder().build("alarm.Notification.Voice.CallManager");
    LoggerEx callLog = LoggerEx.newBuilder().build("alarm.Notification.Voice.CallManager.PhoneCall");

    // Internal state
    private boolean started = false;

    private CMState currentState = CMState.Unknown;

    private String errorMsg;
    private CallManagerSettings settings;

    /**
     * Derived from the settings in the constructor, e.g. 5 min gives 300000 and an answer timeout
     * of 30 s gives 30000. Both are held as int.
     */
    private int maxCallLifetimeMS;
    private int maxAnswerTimeoutMS;


    // Library state
    private UserAgent userAgent;
    private PeersScriptDirector scriptDirector;

    /**
     * Guards currentCall and lastFewCalls. currentState, errorMsg and consumer are guarded by the
     * monitor of this CallManager instead.
     */
    private final Object callLock = new Object();
    private PhoneCall currentCall;
    private Queue<String> lastFewCalls = new LinkedList<>();

    // Queue of outstanding calls. Note: we use a blocking queue so that we can block and wait for jobs
    // without having to specifically poll;
    private BlockingQueue<NotificationJob> callQueue = new LinkedBlockingQueue<>();
    /**
     * Volatile because the consumer thread writes it while status requests and
     * PhoneCall.shouldQuit read it from other threads.
     */
    private volatile NotificationJob currentJob;
    private CallQueueConsumer consumer;


    public CallManager(CallManagerSettings settings, String peersHome, Config config) {
        this.settings = settings;

        // Convert the max answer timeout and max call length to MS
        maxAnswerTimeoutMS = (int) TimeUnits.toMillis(settings.getAnswerTimeoutSec(), TimeUnits.SEC);
        maxCallLifetimeMS = (int) TimeUnits.toMillis(settings.getMaxCallLifetimeMin(), TimeUnits.MIN);

        // A single director is shared by every call. placeCall sets its script per call, and
        // cleanup cancels it after each call.
        scriptDirector = new PeersScriptDirector();
        try {
            userAgent = new UserAgent(new CMSipListener(), peersHome,
                    new Log4JLogger("alarm.Notification.Voice.CallManager.Agent"), config, scriptDirector);
        } catch (Exception e) {
            log.error("Error initializing user agent. Voice notification system will not be available.", e);
            // When construction fails, queueJob fails every job immediately.
            currentState = CMState.Errored;
            errorMsg = e.getLocalizedMessage();
        }
    }

    public synchronized CMState getState() {
        return this.currentState;
    }

    public void startup() {
        synchronized (this) {
            started = true;
            consumer = new CallQueueConsumer();
            consumer.start();
        }
        // The first registration attempt runs on its own thread after 100 ms, outside the lock
        // above.
        scheduleRegister(100);
    }

    public void shutdown() {
        // Cleared first so the consumer's loop stops taking jobs once the running job returns.
        started = false;

        // START by emptying the current work queue, then adding in the sentinal to signal shutdown to the callqueue
        // consumer
        try {
            // Clearing drops queued jobs without failing them. The sentinel wakes a consumer that
            // is blocked in take().
            callQueue.clear();
            callQueue.put(NotificationJob.SENTINAL);
        } catch (InterruptedException e) {
            // no-op.
        }

        synchronized (callLock) {
            if (currentCall != null) {
                callLog.debugf("(%s) Cancelling call due to shutdown.", currentCall.getCallId());
                // Marks the call Done and cancels its script, so placeCall's wait loop ends.
                currentCall.hangup();
            }
        }

        if (userAgent != null) {
            try {
                // Unregisters before closing. Nulling userAgent afterwards makes closeCall in a
                // still-running call skip sending a termination.
                userAgent.getUac().unregister();
            } catch (Exception e) {
                log.error("Error while unregistering SIP agent.", e);
            }
            userAgent.close();
            userAgent = null;
        }
    }

    /**
     * If we're supposed to be started but our consumer thread has died, restart it. This thread is cheap and likely
     * shouldn't ever die, but better safe than sorry.
     */
    protected void checkConsumerThread() {
        synchronized (this) {
            if (started && (consumer == null || !consumer.isAlive())) {
                log.warn("The voice delivery thread has died and will be restarted.");
                consumer = new CallQueueConsumer();
                consumer.start();
            }
        }
    }

    /**
     * Add a new notification job that needs to be run.
     * @param job
     */
    public void queueJob(NotificationJob job) {
        // Errored is also the state between a failed registration and its retry, so jobs queued
        // then fail at once instead of waiting.
        if (getState() == CMState.Errored) {
            job.fail();
            return;
        }

        // Reports size + 1 because the job is added only after this line.
        log.debugf("Job '%s' has been queued. Queue length: %d", job.getId(), callQueue.size() + 1);
        // Restarts a dead consumer before the job is added, so the job is not left unprocessed.
        checkConsumerThread();
        callQueue.add(job);
    }

    private Stream<CallInfo> getOutstandingCallsFor(@Nullable NotificationJob job) {
        // A null job yields an empty stream.
        return Optional.ofNullable(job)
                .map(j -> j.getOutstandingCalls().stream())
                .orElseGet(Stream::empty);
    }

    /**
     * Return a list of details for all of the currently outstanding queue.
     */
    public List<CallInfo> getOutstandingQueue() {

        // Just build up the list of call infos for any calls that are pending for the current job, as well as any in
        // the callQueue.
        List<CallInfo> ret = new LinkedList<>();

        // The volatile field is read once, so the null check and the use see the same job.
        NotificationJob job = currentJob;
        if (job != null) {
            ret.addAll(job.getOutstandingCalls());
        }

        // The iterator of LinkedBlockingQueue is weakly consistent: it does not throw while the
        // consumer takes or re-adds jobs.
        for (NotificationJob j : callQueue) {
            List<CallInfo> jobCalls = j.getOutstandingCalls();
            if (jobCalls.size() > 0) {
                ret.addAll(jobCalls);
            }
        }

        return ret;
    }


    protected boolean shouldRegister() {
        synchronized (this) {
            // Errored counts as needing registration. A null userAgent (after shutdown or a failed
            // construction) stops pending RegistrationJobs.
            return ((userAgent != null) && (currentState != CMState.Registered));
        }
    }

    protected void scheduleRegister(long delayMS) {
        log.debugf("Scheduling register attempt to run in %d ms", delayMS);
        // Each call starts a new thread, and nothing prevents several jobs from waiting at once.
        new RegistrationJob(delayMS).start();
    }


    protected void setCurrentState(CMState state) {
        synchronized (this) {
            currentState = state;
        }
    }

    public String getError() {
        synchronized (this) {
            return errorMsg;
        }
    }

    protected void setError(String message) {
        synchronized (this) {
            // Setting an error always moves the state to Errored, so queueJob fails new jobs until
            // a registration succeeds.
            currentState = CMState.Errored;
            errorMsg = message;
        }
    }

    public CallInfo getCurrentCallDetails() {
        synchronized (callLock) {
            return currentCall == null ? null : currentCall.getInfo();
        }
    }

    protected boolean callValid(SipMessage msg) {
        String callId = Utils.getMessageCallId(msg);

        boolean ret;
        boolean recent;
        synchronized (callLock) {
            // A message belongs to the active call only if its SIP Call-ID matches.
            ret = currentCall != null && currentCall.getCallId().equals(callId);
            recent = lastFewCalls.contains(callId);
        }

        if (!ret) {
            // If this call ID is one that we recently processed, this is probably a bad message ID that we should
            // silently drop.
            if (recent) {
                log.debug("Received sip message for finished or canceled call. Message: " + msg.toString());
            } else {
                log.warn("Received sip message for non-recognized call. Message: " + msg.toString());
            }
        }

        return ret;
    }

    // Register a call ID on a list so that if we get right messages for them later, we can tell which call ID they
    // happened for.
    protected void registerCallId(String callId) {
        synchronized (callLock) {
            lastFewCalls.add(callId);
            // Keeps the five most recent IDs; adding a sixth drops the oldest.
            while (lastFewCalls.size() > 5) {
                lastFewCalls.poll();
            }
        }
    }


    @Override
    public CallResult placeCall(CallInfo info, Script script) {
        // A fresh Call-ID per call. Listener callbacks are matched against it in callValid.
        String callId = Utils.generateCallID(userAgent.getConfig().getLocalInetAddress());

        // Calls are placed one at a time from the consumer thread.
        if (currentCall != null) {
            throw new IllegalStateException("Tried to place a new call when a call was already active.");
        }

        // The current call can only be read and written by a single 'transaction' at a time. So really this is just
        // for synchronization between a thread reading the current call and this thread.
        synchronized (callLock) {
            currentCall = new PhoneCall(callId, info);
            // Registered so that messages arriving after the call has finished are logged at debug
            // rather than warn.
            registerCallId(callId);
            // Set before the thread starts, because run() drives the director once the call is
            // answered.
            scriptDirector.setScript(script);
            currentCall.start();
        }

        CallResult res;

        try {

            /*
            Now, wait for an answer, or expiration.
            Because we know of only 2 ways that an 'answer' is detected (receiving a message from the call manager
            (which run via callbacks in the useragent thread), or a scripted 'hangup', we may as well wait
            until we get one of those two messages or the call expires.

            Otherwise, the PhoneCall thread will likely die on its own, towards the end of the OUTBOUND call.
             */
            while (currentCall.isAlive() && currentCall.currentState() != CallState.Done && !currentCall.isExpired()) {
                log.tracef("(%s) Call still active, will wait...", currentCall.getCallId());
                currentCall.join(1000);
            }

            if (!currentCall.isAlive()) {
                // This is bad but strictly outside of our scope.
                log.debugf("(%s) Call thread has terminated.", currentCall.getCallId());
            } else if (currentCall.currentState() != CallState.Done && currentCall.isAlive()) {
                log.warn("Call has exceeded its permitted lifespan, cancelling.");
                currentCall.hangup();
            }

            // The above takes care of the case where our wait loop hits bottom. Either the job has died on it's own,
            // the job has died on it's own, or we killed it due to expired time. This will cause any ScriptedTasks
            // that have a scripted-abort feature to abort as gracefully as possible anyway. At this point, we just
            // need the thread to die, and if it doesn't, that is an internal failure elsewhere that our thread
            // should have died.
            log.debug("Waiting for phone call thread to die...");
            // Waits at most 60 s. If the thread is still running after that, the result is read as
            // it stands and may still be Unknown.
            currentCall.join(60000);

        } catch (Exception e) {
            log.error("Error executing call.", e);
        } finally {
            // Cleared under the lock, so listener callbacks after this point treat the call as
            // recent rather than current.
            synchronized (callLock) {
                res = currentCall.getResult();
                currentCall = null;
            }
        }

        log.debugf("Call id '%s' finished.", callId);
        return res;
    }




    /**
     * One thread per call. The live state is kept in CallInfo, and the result is decided when
     * run() ends.
     */
    protected class PhoneCall extends Thread {

        /**
         * Stays Unknown until run() ends. Canceled after a wait dropout and Failure after an error
         * event are kept; otherwise the result becomes Answered if a DTMF digit arrived, else
         * NotAnswered.
         */
        CallResult result = CallResult.Unknown;

        /**
         * Set by the first DTMF digit. It switches the expiry limit from the answer timeout to the
         * maximum call lifetime.
         */
        boolean confirmed = false;
        String callId;
        String targetUri;
        CallInfo info;
        Object monitor = new Object();

        SipRequest request;

        public PhoneCall(String id, CallInfo info) {
            super("sip-phonecall-" + id);

            this.info = info;
            callId = id;
            // For example, number 100 becomes "sip:100@" followed by the configured domain.
            targetUri = String.format("sip:%s@%s", info.getNumber(), userAgent.getConfig().getDomain());
        }

        public String getCallId() {
            return callId;
        }

        public CallInfo getInfo() {
            return info;
        }

        public CallState currentState() {
            return info.getState();
        }

        public CallResult getResult() {
            return result;
        }

        public void run() {
            try {

                // Check if the test code flag is set. If this was set to 'true', then the user has been warned within
                // the UI that should only be used for testing scripts, no actual calls placed.

                boolean testMode = info.isTestMode();
                // Test mode still goes through the delay and info.start(), but never sends an
                // INVITE.
                if (testMode) {
                    callLog.infof("PHONE NOTIFICATION SYSTEM IS IN TEST MODE. The following number would have been called: %s", info.getNumber());
                }

                callLog.debugf("(%s) Initializing call to %s.", getCallId(), targetUri);

                // Feature: if the 'delay between calls' is set, we need to sleep in this thread for that many seconds.
                if (!doCallWait()) {
                    callLog.debugf("(%s) Call canceled, no longer necessary after wait (pipeline dropout conditions have likely been met)", getCallId());
                    result = CallResult.Canceled;
                    setState(CallState.Done);
                    return;
                }

                info.start();

                // In test mode no call is placed, so skip straight to closing.
                if (!testMode) {
                    callLog.debugf("(%s) Starting call to %s.", getCallId(), targetUri);
                    // Starting sends the INVITE exactly once, because the state moves to
                    // Initializing. Answered runs the script. Any other state waits up to one
                    // second.
                    while (currentState() != CallState.Done && currentState() != CallState.Terminated && !isExpired()) {
                        if (currentState() == CallState.Starting) {
                            info.setState(CallState.Initializing);
                            // Kept so closeCall can terminate this request.
                            request = userAgent.getUac().invite(targetUri, callId);
                        } else if (currentState() == CallState.Answered) {
                            setState(CallState.Talking);
                            // The script runs on this thread and blocks until it finishes or is
                            // cancelled.
                            scriptDirector.run();

                            // If the scriptDirector dropped the call, terminate. Otherwise just assume that we're done.
                            if (getInfo().getState() != CallState.Terminated) {
                                setState(CallState.Done);
                            }

                        } else {

                            synchronized (monitor) {
                                // answered() notifies this monitor. Ringing, hangups and expiry
                                // set no notification, so the one-second limit is how they are
                                // noticed.
                                monitor.wait(1000);
                            }
                        }
                    }

                    if (currentState() != CallState.Done && currentState() != CallState.Terminated) {
                        log.warn("Call has exceeded its permitted lifespan, cancelling.");
                    }
                }

                // When we get here, the call *may* have been terminated already. If so, skip this step
                if (currentState() != CallState.Terminated) {
                    closeCall();
                }

                callLog.debugf("(%s) Call finished.", getCallId());
            } catch (InterruptedException ie) {
                log.debug("Interrupted exception received, probably due to canceled call.", ie);
            } catch (Exception e) {
                callLog.error("Error executing call '" + callId + "'", e);
            } finally {
                // Always cancels the shared director, so a script cannot keep running into the
                // next call.
                cleanup();
            }

            if (result == CallResult.Unknown) {
                result = confirmed ? CallResult.Answered : CallResult.NotAnswered;
            }

            callLog.debugf("(%s) Finished with a result of '%s'", getCallId(), result);
        }

        protected boolean doCallWait() {
            long delay = info.getWaitTimeMS();

            if (delay <= 0) {
                return true;
            }

            callLog.debugf("(%s) Due to 'delay between calls' setting, call will wait for %s ms", getCallId(), delay);

            info.setState(CallState.WaitingForDelay);

            // Waits in slices of at most one second, e.g. 2500 ms runs as 1000, 1000 and 500. The
            // remaining time is written back each slice, e.g. 2500, 1500, 500.
            while (delay > 0) {
                long wait = Math.min(delay, 1000);
                info.setWaitTimeMS(delay);
                try {
                    Thread.sleep(wait);
                    delay -= wait;
                } catch (InterruptedException e) {
                    // Clear the delay time so the loop exits.
                    delay = 0;
                }

                // No reason to continue the wait if we're no longer needed. The shouldQuit method shouldn't really
                // be generalised here, but it works for us for now.
                if (shouldQuit()) {
                    return false;
                }
            }
            info.setState(CallState.Starting);
            return true;
        }

        protected boolean shouldQuit() {
            // Quits only when the current job has no active events. With no current job it never
            // quits.
            if (currentJob != null) {
                return !currentJob.hasActiveEvents();
            }
            return false;
        }

        private boolean isFinished() {
            return currentState() == CallState.Done || currentState() == CallState.Terminated;
        }

        protected void cleanup() {
            scriptDirector.cancel();
        }

        public boolean isExpired() {
            // A call without a start time never expires.
            if (info.getStartTime() == null) {
                return false;
            }

            long callTimeMS = System.currentTimeMillis() - info.getStartTime();
            // For example, with a 30 s answer timeout and a 5 min lifetime, an unconfirmed call
            // expires after 30000 ms and a confirmed one after 300000 ms.
            int timeout = confirmed ? maxCallLifetimeMS : maxAnswerTimeoutMS;
            return callTimeMS > timeout;
        }

        public void ringing() {
            // Compares by ordinal, so the state only moves forward. This depends on the
            // declaration order of CallState.
            if (currentState().ordinal() < CallState.Ringing.ordinal()) {
                setState(CallState.Ringing);
            }
        }

        public void answered() {
            // Setting the state and notifying under the monitor wakes run() immediately instead of
            // after the next one-second wait.
            synchronized (monitor) {
                setState(CallState.Answered);
                monitor.notify();
            }
        }

        public void answerConfirmed() {
            if (!confirmed) {
                confirmed = true;
                callLog.debugf("(%s) Answer confirmed...", getCallId());
            }
        }

        public void hangup() {
            callLog.debugf("(%s) Hanging up...", getCallId());
            scriptDirector.cancel();
            // Done still lets run() send a termination. remoteHangup sets Terminated, which makes
            // run() skip closeCall.
            setState(CallState.Done);
        }

        public void remoteHangup() {
            callLog.debugf("(%s) Hanging up...", getCallId());
            scriptDirector.cancel();
            setState(CallState.Terminated);
        }

        public void error() {
            callLog.debugf("(%s) Error event.", getCallId());
            // Set before hanging up so run() keeps Failure instead of deriving the result from
            // confirmed.
            result = CallResult.Failure;
            hangup();
        }

        private void closeCall() {
            UserAgent agent = userAgent; // null once shutdown has closed the agent, and the call with it
            if (request != null && agent != null) {
                callLog.debugf("(%s) Sending termination request", getCallId());
                agent.getUac().terminate(request);
                request = null;
            }
            setState(CallState.Done);
        }

        /**
         * Sets call and logs state update;
         * @param state
         */
        protected void setState(CallState state) {
            callLog.tracef("(%s) State -> %s",
                    callId, state);
            info.setState(state);
        }
    }


    /**
     * Waits until the delay has elapsed, polling every 500 ms. If shouldRegister turns false
     * meanwhile (already registered or shut down), the job exits without registering.
     */
    protected class RegistrationJob extends Thread {

        long expire;
        boolean canceled = false;

        public RegistrationJob(long delay) {
            super("sip-registration-job");
            expire = System.currentTimeMillis() + delay;
        }

        public void cancel() {
            canceled = true;
        }

        public void run() {
            TPC.setSystem("Alarms");
            try {
                while (shouldRegister() && System.currentTimeMillis() < expire) {
                    sleep(500);
                }

                if (!shouldRegister()) {
                    log.debugf("Will not register,  system appears to have been shut down, or is already registered.");
                    return;
                }

                Config config = userAgent.getConfig();

                if (StringUtils.isBlank(config.getDomain())) {
                    setError("Invalid configuration, host gateway not defined.");
                    return;
                }

                // If we have no password, we 'mimic' a successful registration.
                if (StringUtils.isBlank(config.getPassword())) {
                    log.debug("Password not set, will not attempt to register.");
                    userAgent.getSipListener().registerSuccessful(null);
                } else {
                    log.debugf("Attempting to register user '%s' against host '%s'",
                            config.getUserPart(), config.getDomain());
                    userAgent.getUac().register();
                }

            } catch (InterruptedException ie) {
                // An interrupt counts as a failure only while registration is still needed;
                // otherwise the job exits quietly.
                if (shouldRegister()) {
                    log.errorf("Unexpected error attempting SIP registration.", ie);
                    setError("Unexpected error attempting SIP registration, see log for more details");
                    // Each failure schedules another attempt in one minute, so retries continue
                    // until a success or shutdown.
                    scheduleRegister(REGISTER_RETRY_DELAY);
                }
            } catch (Exception e) {
                log.errorf("Unexpected error attempting SIP registration.", e);
                setError("Unexpected error attempting SIP registration, see log for more details");
                scheduleRegister(REGISTER_RETRY_DELAY);
            }
        }
    }



    /**
     * Callbacks arrive on the user agent's threads. Manager state is changed under the CallManager
     * monitor, and the current call under callLock.
     */
    protected class CMSipListener implements SipListener {

        public void registering(SipRequest sipRequest) {
            log.debug("Call manager event: registering");
            synchronized (CallManager.this) {
                currentState = CMState.Registering;
            }
        }

        public void registerSuccessful(SipResponse sipResponse) {
            log.debug("Call manager event: register successful");
            synchronized (CallManager.this) {
                if (currentState != CMState.Registered) {
                    currentState = CMState.Registered;
                    log.infof("Registration completed successfully.");
                } else {
                    log.debug("Re-registered successfully.");
                }
            }
        }

        public void registerFailed(SipResponse sipResponse) {
            log.debug("Call manager event: register failed");
            synchronized (CallManager.this) {
                // A null response is recorded as "unknown [-1]".
                errorMsg = String.format("%s [%d]",
                        sipResponse == null ? "unknown" : sipResponse.getReasonPhrase(),
                        sipResponse == null ? -1 : sipResponse.getStatusCode());

                // Only the first failure in a row is logged at info; repeated retries are logged
                // at debug.
                if (currentState != CMState.Errored) {
                    currentState = CMState.Errored;
                    log.infof("Registration failed with message '%s'", errorMsg);
                } else {
                    log.debugf("Registration failed with message '%s'", errorMsg);
                }
            }
            scheduleRegister(REGISTER_RETRY_DELAY);
        }

        public void incomingCall(SipRequest sipRequest, SipResponse provResponse) {
            log.debug("Incoming call! Details: " + sipRequest.toString());
        }

        public void remoteHangup(SipRequest sipRequest) {
            log.debug("Call manager event: remote hangup");
            synchronized (callLock) {
                if (callValid(sipRequest)) {
                    currentCall.remoteHangup();
                }
            }
        }

        public void ringing(SipResponse sipResponse) {
            log.debug("Call manager event: ringing");
            synchronized (callLock) {
                if (callValid(sipResponse)) {
                    currentCall.ringing();
                }
            }
        }

        public void calleePickup(SipResponse sipResponse) {
            log.debug("Call manager event: callee pickup");
            synchronized (callLock) {
                if (callValid(sipResponse)) {
                    currentCall.answered();
                }
            }
        }

        public void error(SipResponse sipResponse) {
            log.debug("Call manager event: error.");

            Priority prio = Priority.ERROR;

            synchronized (callLock) {
                // A 487 arriving after placeCall has cleared the call is logged at debug only.
                if (currentCall == null && sipResponse.getStatusCode() == 487) {
                    // If we have a 'user canceled' (487) message, and the call has already gone away
                    // then drop at debug and exit.
                    prio = Priority.DEBUG;
                } else if (callValid(sipResponse)) {
                    currentCall.error();
                }
            }

            String msg = String.format("Error state received from call manager. Reason: %s [%d]",
                    sipResponse.getReasonPhrase(), sipResponse.getStatusCode());
            log.getLogger().log(prio, msg);
        }

        public void onDtmf(int value) {
            log.debugf("Call manager event: dtmf [%d]", value);
            PhoneCall call;
            synchronized (callLock) {
                call = currentCall;
            }
            if (call != null) {
                // Any digit confirms the answer, which switches the call to the longer lifetime
                // limit.
                call.answerConfirmed();
                String v;
                // 10 maps to '*' and 11 to '#'. 0 to 9 map to their digit, and only the first
                // character is passed on.
                switch (value) {
                    case 10:
                        v = "*";
                        break;
                    case 11:
                        v = "#";
                        break;
                    default:
                        v = Integer.valueOf(value).toString();
                        break;
                }
                scriptDirector.handleFeedback(v.charAt(0));
            }
        }
    }


    /**
     * The job of the Call Queue Consumer is to continuously read off of the callqueue and execute any notification
     * job that is found. This could include from exactly zero to many PhoneCalls.
     */
    protected class CallQueueConsumer extends Thread {
        public CallQueueConsumer() {
            super("sip-callqueue-transfer");
            // A daemon thread, so it never keeps the JVM alive.
            setDaemon(true);
        }

        public void run() {
            TPC.setSystem("Alarms");
            NotificationJob j = null;

            try {
                /*
                This is a simple construct - while running, we grab the next job to be scheduled, unless we've
                stopped (in which case we stop taking off the queue and exit).

                This uses a sentinal NotificationJob to signal the queue to stop taking as soon as a normal job
                grinds to a halt. Then we just fall out of the loop.
                 */
                while (started) {
                    j = callQueue.take();

                    if (j == NotificationJob.SENTINAL) {
                        // when we take from the queue and see the sentinal, we should exit.
                        return;
                    } else {
                        try {
                            currentJob = j;
                            log.tracef("(%s) About to run job...", currentJob.getId());
                            currentJob.run(CallManager.this);
                            log.tracef("(%s) Single job execution finished...", currentJob.getId());

                            // After the job is executed, we could still have additional calls to make. By checking
                            // the 'finished' flag, the job can be executed a single time but re-scheduled as necessary.
                            if (!currentJob.isFinished()) {
                                log.tracef("(%s) Job has more work to do, will be re-scheduled.", currentJob.getId());
                                synchronized (callQueue) {
                                    // Re-added at the back, so other queued jobs run before this
                                    // job's remaining calls.
                                    callQueue.add(currentJob);
                                }
                            } else {
                                log.tracef("(%s) Job has finished completely.", currentJob.getId());
                            }
                        } catch (NoCompatibleScriptOrVoiceException sve) {
                            log.error(String.format("Could not execute notification job %s, the delivery media system was not available. Details: %s",
                                    currentJob == null ? "null" : currentJob.toString(), sve.getMessage()), sve);
                            if (currentJob != null) {
                                currentJob.fail();
                            }
                        } catch (Exception e) {
                            log.error(String.format("Unexcepted error executing call notification. Job: %s",
                                    currentJob == null ? "null" : currentJob.toString()), e);
                            if (currentJob != null) {
                                currentJob.fail();
                            }
                        }

                        // Cleared so status queries and shouldQuit no longer see the finished job.
                        currentJob = null;
                    }
                }
            } catch (Throwable e) {
                // If we still should be running here, log an error but simply let this thread die.
                if (started) {
                    log.error("Unexpected error in CallQueueTransfer. The thread will be restarted soon, but this " +
                                    "error could indicate a serious condition affecting voice notification.",
                            e);
                    // Fails the job that was in hand when the thread died; the sentinel is not a
                    // real job.
                    if (j != null && j != NotificationJob.SENTINAL) {
                        j.fail();
                    }
                }
            } finally {
                // Also set after a normal exit. The next queueJob while started then finds no live
                // consumer and starts a new one.
                consumer = null;
            }
        }
    }
}
