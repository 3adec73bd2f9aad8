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

public class CallManager implements Phone {

	public enum CMState {
		UNKNOWN,
		REGISTERING,
		REGISTERED,
		ERRORED
	}

	private static final int REGISTER_RETRY_DELAY = 60000;

	private final int maxCallLifetimeMS;
	private final int maxAnswerTimeoutMS;

	private final PeersScriptDirector scriptDirector;

	private final Object callLock = new Object();

	private final Queue<String> lastFewCalls = new LinkedList<>();

	private final BlockingQueue<NotificationJob> callQueue;


	LoggerEx log;
	LoggerEx callLog;

	private boolean started;
	private CMState currentState;

	private String errorMsg;

	private UserAgent userAgent;

	private PhoneCall currentCall;

	private volatile NotificationJob currentJob;

	private CallQueueConsumer consumer;

	public CallManager(CallManagerSettings settings, String peersHome, Config peersConfig) {
		log = LoggerEx.newBuilder().build("alarm.Notification.Voice.CallManager");
		callLog = LoggerEx.newBuilder().build("alarm.Notification.Voice.CallManager.PhoneCall");
		started = false;
		currentState = CMState.UNKNOWN;
		callQueue = new LinkedBlockingQueue<>();

		maxAnswerTimeoutMS = (int) TimeUnits.toMillis((double) settings.getAnswerTimeoutSec(), TimeUnits.SEC);
		maxCallLifetimeMS = (int) TimeUnits.toMillis((double) settings.getMaxCallLifetimeMin(), TimeUnits.MIN);
		scriptDirector = new PeersScriptDirector();
		try {
			userAgent = new UserAgent(new CMSipListener(), peersHome, new Log4JLogger("alarm.Notification.Voice.CallManager.Agent"), peersConfig, scriptDirector);
		} catch (Exception ex) {
			log.error("Error initializing user agent. Voice notification system will not be available.", ex);
			currentState = CMState.ERRORED;
			errorMsg = ex.getLocalizedMessage();
		}
	}

	public synchronized CMState getState() {
		return currentState;
	}

	public void startup() {
		synchronized (this) {
			started = true;
			consumer = new CallQueueConsumer();
			consumer.start();
		}
		scheduleRegister(100);
	}

	public void shutdown() {
		started = false;
		try {
			callQueue.clear();
			callQueue.put(NotificationJob.SENTINAL);
		} catch (InterruptedException ignored) {
		}
		synchronized (callLock) {
			if (currentCall != null) {
				callLog.debugf("(%s) Cancelling call due to shutdown.", currentCall.getCallId());
				currentCall.hangup();
			}
		}
		if (userAgent != null) {
			try {
				userAgent.getUac().unregister();
			} catch (Exception ex) {
				log.error("Error while unregistering SIP agent.", ex);
			}
			userAgent.close();
			userAgent = null;
		}
	}

	protected void checkConsumerThread() {
		synchronized (this) {
			if (started && (consumer == null || !consumer.isAlive())) {
				log.warn("The voice delivery thread has died and will be restarted.");
				consumer = new CallQueueConsumer();
				consumer.start();
			}
		}
	}

	public void queueJob(NotificationJob job) {
		if (getState() == CMState.ERRORED) {
			job.fail();
		}
		log.debugf("Job '%s' has been queued. Queue length: %d", job.getId(), callQueue.size() + 1);
		checkConsumerThread();
		callQueue.add(job);
	}

	private Stream<CallInfo> getOutstandingCallsFor(@Nullable NotificationJob job) {
		return Optional.ofNullable(job)
				.map(j -> j.getOutstandingCalls().stream())
				.orElseGet(Stream::empty);
	}

	public List<CallInfo> getOutstandingQueue() {
		return Stream.concat(
				getOutstandingCallsFor(currentJob),
				callQueue.stream().flatMap(this::getOutstandingCallsFor)
		).toList();
	}

	protected boolean shouldRegister() {
		synchronized (this) {
			return userAgent != null && currentState != CMState.REGISTERED;
		}
	}

	protected void scheduleRegister(long delayMS) {
		log.debugf("Scheduling register attempt to run in %d ms", delayMS);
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
			currentState = CMState.ERRORED;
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
		synchronized (callLock) {
			ret = currentCall != null && currentCall.getCallId().equals(callId);
		}
		if (!ret) {
			if (lastFewCalls.contains(callId)) {
				log.debug("Received sip message for finished or canceled call. Message: " + msg);
			} else {
				log.warn("Received sip message for non-recognized call. Message: " + msg);
			}
		}
		return ret;
	}

	protected void registerCallId(String callId) {
		synchronized (callLock) {
			lastFewCalls.add(callId);
			while (lastFewCalls.size() > 5) {
				lastFewCalls.poll();
			}
		}
	}

	@Override
	public CallResult placeCall(CallInfo info, Script script) {
		String callId = Utils.generateCallID(userAgent.getConfig().getLocalInetAddress());
		if (currentCall != null) {
			throw new IllegalStateException("Tried to place a new call when a call was already active.");
		}
		synchronized (callLock) {
			currentCall = new PhoneCall(callId, info);
			registerCallId(callId);
			scriptDirector.setScript(script);
			currentCall.start();
		}
		CallResult res;
		try {
			// Poll the call thread until it is done or has outlived its allowed time
			while (currentCall.isAlive() && currentCall.currentState() != CallState.Done && !currentCall.isExpired()) {
				log.tracef("(%s) Call still active, will wait...", currentCall.getCallId());
				currentCall.join(1000);
			}
			if (!currentCall.isAlive()) {
				log.debugf("(%s) Call thread has terminated.", currentCall.getCallId());
			} else if (currentCall.currentState() != CallState.Done && currentCall.isAlive()) {
				log.warn("Call has exceeded its permitted lifespan, cancelling.");
				currentCall.hangup();
			}
			log.debug("Waiting for phone call thread to die...");
			currentCall.join(60000);
		} catch (Exception e) {
			log.error("Error executing call.", e);
		} finally {
			synchronized (callLock) {
				res = currentCall.getResult();
				currentCall = null;
			}
		}
		log.debugf("Call id '%s' finished.", callId);
		return res;
	}

	protected class PhoneCall extends Thread {
		final Object monitor = new Object();

		Phone.CallResult result = Phone.CallResult.Unknown;
		boolean confirmed = false;

		String callId;
		String targetUri;
		CallInfo info;

		SipRequest request;

		public PhoneCall(String id, CallInfo info) {
			super("sip-phonecall-" + id);
			this.info = info;
			callId = id;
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

		public Phone.CallResult getResult() {
			return result;
		}

		public void run() {
			try {
				boolean testMode = info.isTestMode();
				if (testMode) {
					callLog.infof("PHONE NOTIFICATION SYSTEM IS IN TEST MODE. The following number would have been called: %s", info.getNumber());
				}

				callLog.debugf("(%s) Initializing call to %s.", getCallId(), targetUri);

				if (!doCallWait()) {
					callLog.debugf("(%s) Call canceled, no longer necessary after wait (pipeline dropout conditions have likely been met)", getCallId());
					result = CallResult.Canceled;
					setState(CallState.Done);
					return;
				}

				info.start();

				if (!testMode) {
					callLog.debugf("(%s) Starting call to %s.", getCallId(), targetUri);
					while (!isFinished() && !isExpired()) {
						if (currentState() == CallState.Starting) {
							info.setState(CallState.Initializing);
							request = userAgent.getUac().invite(targetUri, callId);
						} else if (currentState() == CallState.Answered) {
							setState(CallState.Talking);
							scriptDirector.run();
							if (getInfo().getState() != CallState.Terminated) {
								setState(CallState.Done);
							}
						} else {
							synchronized (monitor) {
								monitor.wait(1000);
							}
						}
					}

					if (!isFinished()) {
						log.warn("Call has exceeded its permitted lifespan, cancelling.");
					}
				}

				if (currentState() != CallState.Terminated) {
					closeCall();
				}

				callLog.debugf("(%s) Call finished.", getCallId());
			} catch (InterruptedException ie) {
				log.debug("Interrupted exception received, probably due to canceled call.", ie);
			} catch (Exception e) {

				callLog.error("Error executing call '" + callId + "'", e);
			} finally {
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

			while (delay > 0) {
				long wait = Math.min(delay, 1000);
				info.setWaitTimeMS(delay);

				try {
					Thread.sleep(wait);
					delay -= wait;
				} catch (InterruptedException ie) {
					delay = 0;
				}

				if (shouldQuit()) {
					return false;
				}
			}

			info.setState(CallState.Starting);
			return true;
		}

		protected boolean shouldQuit() {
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
			if (info.getStartTime() == null) {
				return false;
			}
			long callTimeMS = System.currentTimeMillis() - info.getStartTime();
			int timeout = confirmed ? maxCallLifetimeMS : maxAnswerTimeoutMS;
			return callTimeMS > timeout;
		}

		public void ringing() {
			if (currentState().ordinal() < CallState.Ringing.ordinal()) {
				setState(CallState.Ringing);
			}
		}

		public void answered() {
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
			setState(CallState.Done);
		}

		public void remoteHangup() {
			callLog.debugf("(%s) Hanging up...", getCallId());
			scriptDirector.cancel();
			setState(CallState.Terminated);
		}

		public void error() {
			callLog.debugf("(%s) Error event.", getCallId());
			result = CallResult.Failure;
			hangup();
		}

		private void closeCall() {
			if (request != null) {
				callLog.debugf("(%s) Sending termination request", getCallId());
				userAgent.getUac().terminate(request);
				request = null;
			}
			setState(CallState.Done);
		}

		protected void setState(CallState state) {
			callLog.tracef("(%s) State -> %s", callId, state);
			info.setState(state);
		}
	}

	protected class RegistrationJob extends Thread {
		long expire;
		boolean canceled;

		public RegistrationJob(long delay) {
			super("sip-registration-job");
			canceled = false;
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
					log.debugf("Will not register, " +
							" system appears to have been shut down, or is already registered.");
					return;
				}

				Config config = userAgent.getConfig();

				if (StringUtils.isBlank(config.getDomain())) {
					setError("Invalid configuration, host gateway not defined.");
					return;
				}

				if (!StringUtils.isBlank(config.getPassword())) {
					log.debugf("Attempting to register user '%s' against host '%s'", config.getUserPart(), config.getDomain());
					userAgent.getUac().register();
				} else {
					log.debug("Password not set, will not attempt to register.");
					userAgent.getSipListener().registerSuccessful(null);
				}

			} catch (InterruptedException ie) {
				if (shouldRegister()) {
					log.errorf("Unexpected error attempting SIP registration.", ie);
					setError("Unexpected error attempting SIP registration, see log for more details");
					scheduleRegister(REGISTER_RETRY_DELAY);
				}
			} catch (Exception ex) {
				log.errorf("Unexpected error attempting SIP registration.", ex);
				setError("Unexpected error attempting SIP registration, see log for more details");
				scheduleRegister(REGISTER_RETRY_DELAY);
			}
		}
	}

	protected class CMSipListener implements SipListener {

		public void registering(SipRequest sipRequest) {
			log.debug("Call manager event: registering");
			synchronized (this) {
				currentState = CMState.REGISTERING;
			}
		}

		public void registerSuccessful(SipResponse sipResponse) {
			log.debug("Call manager event: register successful");
			synchronized (this) {
				if (currentState != CMState.REGISTERED) {
					currentState = CMState.REGISTERED;
					log.infof("Registration completed successfully.");
				} else {
					log.debug("Re-registered successfully.");
				}
			}
		}

		public void registerFailed(SipResponse sipResponse) {
			log.debug("Call manager event: register failed");
			synchronized (this) {
				errorMsg = String.format("%s [%d]", (sipResponse == null ? "unknown" : sipResponse.getReasonPhrase()), (sipResponse == null ? -1 : sipResponse.getStatusCode()));
				if (currentState != CMState.ERRORED) {
					currentState = CMState.ERRORED;
					log.infof("Registration failed with message '%s'", errorMsg);
				} else {
					log.debugf("Registration failed with message '%s'", errorMsg);
				}
			}
			scheduleRegister(REGISTER_RETRY_DELAY);
		}

		public void incomingCall(SipRequest sipRequest, SipResponse provResponse) {
			log.debug("Incoming call! Details: " + sipRequest);
		}

		public void remoteHangup(SipRequest sipRequest) {
			log.debug("Call manager event: remote hangup");
			if (callValid(sipRequest)) {
				currentCall.remoteHangup();
			}
		}

		public void ringing(SipResponse sipResponse) {
			log.debug("Call manager event: ringing");
			if (callValid(sipResponse)) {
				currentCall.ringing();
			}
		}

		public void calleePickup(SipResponse sipResponse) {
			log.debug("Call manager event: callee pickup");
			if (callValid(sipResponse)) {
				currentCall.answered();
			}
		}

		public void error(SipResponse sipResponse) {
			log.debug("Call manager event: error.");
			Priority prio = Priority.ERROR;
			synchronized (callLock) {
				if (currentCall == null && sipResponse.getStatusCode() == 487) {
					prio = Priority.DEBUG;
				} else if (callValid(sipResponse)) {
					currentCall.error();
				}
			}

			String msg = String.format("Error state received from call manager. Reason: %s [%d]", sipResponse.getReasonPhrase(), sipResponse.getStatusCode());
			log.getLogger().log(prio, msg);
		}

		public void onDtmf(int value) {
			log.debugf("Call manager event: dtmf [%d]", value);
			if (currentCall != null) {
				currentCall.answerConfirmed();
				String s;
				switch (value) {
					case 10:
						s = "*";
						break;
					case 11:
						s = "#";
						break;
					default:
						s = ((Integer) value).toString();
						break;
				}
				String key = s;

				scriptDirector.handleFeedback(key.charAt(0));
			}
		}
	}

	protected class CallQueueConsumer extends Thread {
		public CallQueueConsumer() {
			super("sip-callqueue-transfer");
			setDaemon(true);
		}

		public void run() {
			TPC.setSystem("Alarms");
			NotificationJob j = null;
			try {
				while (started) {
					j = callQueue.take();
					if (j == NotificationJob.SENTINAL) {
						break;
					}
					try {
						currentJob = j;
						log.tracef("(%s) About to run job...", currentJob.getId());
						currentJob.run(CallManager.this);
						log.tracef("(%s) Single job execution finished...", currentJob.getId());
						if (!currentJob.isFinished()) {
							log.tracef("(%s) Job has more work to do, will be re-scheduled.", currentJob.getId());
							synchronized (callQueue) {
								callQueue.add(currentJob);
							}
						} else {
							log.tracef("(%s) Job has finished completely.", currentJob.getId());
						}
					} catch (NoCompatibleScriptOrVoiceException sve) {
						log.error("Could not execute notification job %s, the delivery media system was not available. Details: %s".formatted(
								currentJob == null ? "null" : currentJob.toString(),
								sve.getMessage()
						), sve);
						if (currentJob != null) {
							currentJob.fail();
						}
					} catch (Exception e) {
						log.error("Unexpected error executing call notification. Job: %s".formatted(
								currentJob == null ? "null" : currentJob.toString()
						), e);
						if (currentJob != null) {
							currentJob.fail();
						}
					}
					currentJob = null;
				}
			} catch (Exception e) {
				if (started) {
					log.error("Unexpected error in CallQueueTransfer. The thread will be restarted soon, but this error could " +
							"indicate a serious condition affecting voice notification.", e);
					if (j != null && j != NotificationJob.SENTINAL) {
						j.fail();
					}
				}
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
			} finally {
				consumer = null;
			}
		}

	}
}
