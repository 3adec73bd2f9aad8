// Stand-in for the peers SIP library (net.sourceforge.peers fork): client side of the user agent (REGISTER, calls) over JAIN-SIP.
package net.sourceforge.peers.sip.core.useragent;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipProvider;
import javax.sip.Timeout;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;
import net.sourceforge.peers.Config;
import net.sourceforge.peers.Logger;
import net.sourceforge.peers.media.SoundManager;
import net.sourceforge.peers.sip.Utils;
import net.sourceforge.peers.sip.transport.SipRequest;
import net.sourceforge.peers.sip.transport.SipResponse;

/** REGISTER with digest auth; outgoing calls: INVITE/ACK, CANCEL before the answer, BYE after it. */
public class UAC {

    private static final int REGISTER_EXPIRES = 3600;
    private static final long UNREGISTER_WAIT_MS = 2000;
    private static final int AUTH_CACHE_SECONDS = 5;

    /** State of one outgoing call; guarded by its own monitor. */
    private static final class Call {
        final String callId;
        final String sdp;
        final RtpSession rtp;
        ClientTransaction transaction;
        Dialog dialog;
        Request ack;
        Sdp.Answer earlyAnswer;
        boolean provisional;
        boolean challenged;
        boolean cancelRequested;
        boolean cancelSent;
        boolean ended;

        Call(String callId, String sdp, RtpSession rtp) {
            this.callId = callId;
            this.sdp = sdp;
            this.rtp = rtp;
        }
    }

    /** One REGISTER exchange (including its authorised retry). */
    private static final class Registration {
        final boolean unregister;
        final CountDownLatch done = new CountDownLatch(1);
        boolean challenged;

        Registration(boolean unregister) {
            this.unregister = unregister;
        }
    }

    private final Config config;
    private final Logger logger;
    private final SipListener listener;
    private final SoundManager soundManager;
    private final SipProvider provider;
    private final HeaderFactory headers;
    private final AddressFactory addresses;
    private final MessageFactory messages;
    private final AuthenticationHelper auth;
    private final Events events = new Events();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "peers-uac-timer");
        t.setDaemon(true);
        return t;
    });
    private final String registerCallId;
    private long registerCSeq;
    private volatile boolean registered;
    private ScheduledFuture<?> refresh;

    UAC(UserAgent userAgent, SipStackImpl stack, SipProvider provider) throws Exception {
        this.config = userAgent.getConfig();
        this.logger = userAgent.getLogger();
        this.listener = userAgent.getSipListener();
        this.soundManager = userAgent.getSoundManager();
        this.provider = provider;
        SipFactory factory = SipFactory.getInstance();
        headers = factory.createHeaderFactory();
        addresses = factory.createAddressFactory();
        messages = factory.createMessageFactory();
        auth = stack.getAuthenticationHelper((transaction, realm) -> new UserCredentials() {
            public String getUserName() {
                String name = config.getAuthorizationUsername();
                return name == null || name.isBlank() ? config.getUserPart() : name;
            }

            public String getPassword() {
                return config.getPassword();
            }

            public String getSipDomain() {
                return config.getDomain();
            }
        }, headers);
        registerCallId = Utils.generateCallID(config.getLocalInetAddress());
        provider.addSipListener(events);
    }

    /** Sends REGISTER to the domain; the outcome is reported to the SipListener. */
    public void register() throws SipException {
        Request request = registerRequest(REGISTER_EXPIRES);
        listener.registering(new SipRequest(request));
        send(request, new Registration(false));
    }

    /** Removes the binding (Expires: 0) if registered; waits a moment for the registrar's answer. */
    public void unregister() {
        if (!registered) {
            return;
        }
        registered = false;
        cancelRefresh();
        Registration registration = new Registration(true);
        try {
            send(registerRequest(0), registration);
            registration.done.await(UNREGISTER_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            logger.error("Unregister failed", e);
        }
    }

    /** Calls requestUri with the given Call-ID and an SDP offer for PCMU and key events. */
    public SipRequest invite(String requestUri, String callId) {
        RtpSession rtp = null;
        try {
            calls.values().forEach(c -> c.rtp.close()); // one call at a time owns the RTP port
            rtp = new RtpSession(config.getLocalInetAddress(), config.getRtpPort(), logger, config.isMediaDebug());
            Address to = addresses.createAddress(requestUri);
            Request request = newRequest(to.getURI(), Request.INVITE, callId, 1, to);
            long sessionId = System.currentTimeMillis() / 1000;
            Call call = new Call(callId, Sdp.offer(contactAddress(), rtp.getLocalPort(), sessionId, sessionId), rtp);
            request.setContent(call.sdp, headers.createContentTypeHeader("application", "sdp"));
            call.transaction = provider.getNewClientTransaction(request);
            call.transaction.setApplicationData(call);
            calls.put(callId, call);
            call.transaction.sendRequest();
            logger.debug("INVITE sent to " + requestUri + " (Call-ID " + callId + ")");
            return new SipRequest(request);
        } catch (Exception e) {
            calls.remove(callId);
            if (rtp != null) {
                rtp.close();
            }
            throw new IllegalStateException("Cannot call " + requestUri + ": " + e.getMessage(), e);
        }
    }

    /** Hangs up (BYE) an answered call, or cancels (CANCEL) one that is not answered yet; stops its media. */
    public void terminate(SipRequest inviteRequest) {
        Call call = calls.get(String.valueOf(Utils.getMessageCallId(inviteRequest)));
        if (call != null) {
            hangUp(call);
        }
    }

    void close() {
        calls.values().forEach(this::hangUp);
        calls.values().forEach(this::endCall);
        cancelRefresh();
        timer.shutdownNow();
        provider.removeSipListener(events);
    }

    private void hangUp(Call call) {
        boolean bye;
        boolean cancel = false;
        synchronized (call) {
            if (call.ended) {
                return;
            }
            bye = call.ack != null;
            if (!bye) {
                // CANCEL is only allowed after a provisional response; else it goes when one arrives
                call.cancelRequested = true;
                cancel = call.provisional && !call.cancelSent;
                call.cancelSent |= cancel;
            }
        }
        try {
            if (bye) {
                sendBye(call);
            } else if (cancel) {
                sendCancel(call);
            }
        } catch (Exception e) {
            logger.error("Cannot end call " + call.callId, e);
        }
        soundManager.closeLines();
        if (bye) {
            endCall(call);
        } else {
            call.rtp.close(); // the call stays known until the final response (487) to the INVITE, or 64*T1
            if (!timer.isShutdown()) {
                timer.schedule(() -> endCall(call), 32, TimeUnit.SECONDS);
            }
        }
    }

    private Request registerRequest(int expires) throws SipException {
        try {
            Address aor = addresses.createAddress("sip:" + config.getUserPart() + "@" + config.getDomain());
            Request request = newRequest(addresses.createURI("sip:" + config.getDomain()), Request.REGISTER,
                    registerCallId, nextRegisterCSeq(), aor);
            request.addHeader(headers.createExpiresHeader(expires));
            return request;
        } catch (Exception e) {
            throw new SipException("Cannot build REGISTER: " + e.getMessage(), e);
        }
    }

    private synchronized long nextRegisterCSeq() {
        return ++registerCSeq;
    }

    private synchronized void seenRegisterCSeq(Message message) {
        registerCSeq = Math.max(registerCSeq, ((CSeqHeader) message.getHeader(CSeqHeader.NAME)).getSeqNumber());
    }

    /** Builds a request outside a dialog from the configured identity, with Via and Contact of this agent. */
    private Request newRequest(URI requestUri, String method, String callId, long cseq, Address to)
            throws Exception {
        InetAddress local = config.getLocalInetAddress();
        Address from = addresses.createAddress("sip:" + config.getUserPart() + "@" + config.getDomain());
        var via = headers.createViaHeader(local.getHostAddress(), config.getSipPort(), "udp", null);
        via.setRPort();
        Request request = messages.createRequest(requestUri, method, headers.createCallIdHeader(callId),
                headers.createCSeqHeader(cseq, method), headers.createFromHeader(from, newTag()),
                headers.createToHeader(to, null), List.of(via), headers.createMaxForwardsHeader(70));
        request.addHeader(contactHeader());
        return request;
    }

    private ContactHeader contactHeader() throws Exception {
        InetAddress address = contactAddress();
        String host = address instanceof Inet6Address ? "[" + address.getHostAddress() + "]"
                : address.getHostAddress();
        return headers.createContactHeader(
                addresses.createAddress("sip:" + config.getUserPart() + "@" + host + ":" + config.getSipPort()));
    }

    private InetAddress contactAddress() {
        InetAddress pub = config.getPublicInetAddress();
        return pub != null ? pub : config.getLocalInetAddress();
    }

    private String newTag() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private void send(Request request, Registration registration) throws SipException {
        ClientTransaction transaction = provider.getNewClientTransaction(request);
        transaction.setApplicationData(registration);
        transaction.sendRequest();
    }

    private void sendCancel(Call call) throws SipException {
        provider.getNewClientTransaction(call.transaction.createCancel()).sendRequest();
        logger.debug("CANCEL sent for call " + call.callId);
    }

    private void sendBye(Call call) throws SipException {
        call.dialog.sendRequest(provider.getNewClientTransaction(call.dialog.createRequest(Request.BYE)));
        logger.debug("BYE sent for call " + call.callId);
    }

    private void endCall(Call call) {
        synchronized (call) {
            call.ended = true;
        }
        calls.remove(call.callId, call);
        call.rtp.close();
    }

    private synchronized void cancelRefresh() {
        if (refresh != null) {
            refresh.cancel(false);
            refresh = null;
        }
    }

    private synchronized void scheduleRefresh(int expires) {
        cancelRefresh();
        long delay = Math.max(10, expires - Math.min(expires / 2, 60));
        refresh = timer.schedule(() -> {
            try {
                send(registerRequest(REGISTER_EXPIRES), new Registration(false));
            } catch (Exception e) {
                logger.error("Registration refresh failed", e);
                registered = false;
                listener.registerFailed(null);
            }
        }, delay, TimeUnit.SECONDS);
    }

    /** Registration lifetime granted by the registrar: our Contact's expires, else Expires, else asked. */
    private int grantedExpires(Response response) throws Exception {
        URI ours = contactHeader().getAddress().getURI();
        ListIterator<?> contacts = response.getHeaders(ContactHeader.NAME);
        while (contacts.hasNext()) {
            ContactHeader contact = (ContactHeader) contacts.next();
            if (ours.equals(contact.getAddress().getURI()) && contact.getExpires() > 0) {
                return contact.getExpires();
            }
        }
        ExpiresHeader expires = response.getExpires();
        return expires != null && expires.getExpires() > 0 ? expires.getExpires() : REGISTER_EXPIRES;
    }

    private void onRegisterResponse(Response response, ClientTransaction transaction) throws Exception {
        Registration registration = (Registration) transaction.getApplicationData();
        int status = response.getStatusCode();
        seenRegisterCSeq(response);
        if (status < 200 || registration == null) {
            return;
        }
        if ((status == 401 || status == 407) && !registration.challenged
                && answerChallenge(response, transaction, registration)) {
            return;
        }
        registration.done.countDown();
        if (registration.unregister) {
            logger.debug("Unregister answered " + status);
        } else if (status < 300) {
            registered = true;
            scheduleRefresh(grantedExpires(response));
            listener.registerSuccessful(new SipResponse(response));
        } else {
            registered = false;
            listener.registerFailed(new SipResponse(response));
        }
    }

    /** Sends the challenged request again with digest credentials; false when that is not possible. */
    private boolean answerChallenge(Response response, ClientTransaction challenged, Object state) {
        try {
            ClientTransaction retry = auth.handleChallenge(response, challenged, provider, AUTH_CACHE_SECONDS, true);
            retry.setApplicationData(state);
            if (state instanceof Call call) {
                synchronized (call) {
                    call.challenged = true;
                    call.provisional = false;
                    call.transaction = retry;
                }
            } else {
                ((Registration) state).challenged = true;
                seenRegisterCSeq(retry.getRequest());
            }
            retry.sendRequest();
            return true;
        } catch (Exception e) {
            logger.error("Cannot answer the " + response.getStatusCode() + " challenge", e);
            return false;
        }
    }

    private void onInviteResponse(Response response, ResponseEvent event) throws Exception {
        Call call = calls.get(callId(response));
        int status = response.getStatusCode();
        if (call == null) {
            return;
        }
        if (status < 200) {
            boolean cancel;
            synchronized (call) {
                call.provisional = true;
                cancel = call.cancelRequested && !call.cancelSent;
                call.cancelSent |= cancel;
                if (response.getRawContent() != null) {
                    call.earlyAnswer = Sdp.parse(body(response));
                }
            }
            if (cancel) {
                sendCancel(call);
            } else if ((status == 180 || status == 183) && !call.cancelRequested) {
                listener.ringing(new SipResponse(response));
            }
        } else if (status < 300) {
            onInviteAnswered(call, response, event.getDialog());
        } else if ((status == 401 || status == 407) && !call.challenged && !call.cancelRequested
                && answerChallenge(response, event.getClientTransaction(), call)) {
            logger.debug("INVITE sent again with credentials");
        } else {
            endCall(call);
            listener.error(new SipResponse(response));
        }
    }

    private void onInviteAnswered(Call call, Response response, Dialog dialog) throws Exception {
        boolean cancelled;
        synchronized (call) {
            if (call.ack != null) {
                dialog.sendAck(call.ack); // the 200 OK was sent again: our ACK was lost
                return;
            }
            call.dialog = dialog;
            call.ack = dialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber());
            dialog.sendAck(call.ack);
            cancelled = call.cancelRequested || call.ended;
        }
        if (cancelled) { // answered while we were cancelling
            sendBye(call);
            endCall(call);
            return;
        }
        Sdp.Answer answer = response.getRawContent() != null ? Sdp.parse(body(response)) : call.earlyAnswer;
        synchronized (call) {
            if (call.ended) {
                return;
            }
            soundManager.openAndStartLines(); // before the pickup event, so the script's first block is kept
            if (answer != null) {
                call.rtp.start(answer.audio(), answer.eventPayloadType(), soundManager, listener::onDtmf);
            } else {
                logger.error("No audio address in the answer of call " + call.callId + ": no media sent");
            }
        }
        listener.calleePickup(new SipResponse(response));
    }

    private void onRequest(RequestEvent event) throws Exception {
        Request request = event.getRequest();
        String method = request.getMethod();
        if (method.equals(Request.ACK)) {
            return;
        }
        ServerTransaction transaction = event.getServerTransaction();
        if (transaction == null) {
            transaction = provider.getNewServerTransaction(request);
        }
        Call call = calls.get(callId(request));
        switch (method) {
            case Request.BYE -> {
                respond(transaction, request, Response.OK, null);
                if (call != null) {
                    endCall(call);
                    soundManager.closeLines();
                    listener.remoteHangup(new SipRequest(request));
                }
            }
            case Request.INVITE -> {
                if (call != null && call.dialog != null && call.dialog == event.getDialog()) {
                    respond(transaction, request, Response.OK, call.sdp); // session refresh: same session
                } else {
                    // Any INVITE that is not a refresh of a known call's dialog is rejected at
                    // once with 486 Busy Here, and incomingCall receives that final response. In
                    // peers, an incoming INVITE is answered with 180 Ringing and incomingCall
                    // receives that provisional response, so the application can still pick up or
                    // reject the call.
                    Response busy = respond(transaction, request, Response.BUSY_HERE, null);
                    listener.incomingCall(new SipRequest(request), new SipResponse(busy));
                }
            }
            case Request.OPTIONS, Request.NOTIFY, Request.CANCEL -> respond(transaction, request, Response.OK, null);
            default -> respond(transaction, request, Response.METHOD_NOT_ALLOWED, null);
        }
    }

    private Response respond(ServerTransaction transaction, Request request, int status, String sdp)
            throws Exception {
        Response response = messages.createResponse(status, request);
        ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
        if (to.getTag() == null) {
            to.setTag(newTag());
        }
        if (status == Response.METHOD_NOT_ALLOWED) {
            response.addHeader(headers.createAllowHeader("INVITE, ACK, CANCEL, BYE, OPTIONS, NOTIFY"));
        }
        if (sdp != null) {
            response.addHeader(contactHeader());
            response.setContent(sdp, headers.createContentTypeHeader("application", "sdp"));
        }
        transaction.sendResponse(response);
        return response;
    }

    private static String callId(Message message) {
        return ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
    }

    private static String body(Message message) {
        return new String(message.getRawContent(), StandardCharsets.UTF_8);
    }

    /** JAIN-SIP events of this agent's provider. */
    private final class Events implements javax.sip.SipListener {

        @Override
        public void processRequest(RequestEvent event) {
            try {
                onRequest(event);
            } catch (Exception e) {
                logger.error("Error handling " + event.getRequest().getMethod() + " request", e);
            }
        }

        @Override
        public void processResponse(ResponseEvent event) {
            Response response = event.getResponse();
            String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();
            logger.debug("Received " + response.getStatusCode() + " " + response.getReasonPhrase() + " for "
                    + method);
            try {
                if (method.equals(Request.REGISTER) && event.getClientTransaction() != null) {
                    onRegisterResponse(response, event.getClientTransaction());
                } else if (method.equals(Request.INVITE)) {
                    onInviteResponse(response, event);
                }
            } catch (Exception e) {
                logger.error("Error handling " + response.getStatusCode() + " response to " + method, e);
            }
        }

        @Override
        public void processTimeout(TimeoutEvent event) {
            if (event.isServerTransaction() || event.getTimeout() != Timeout.TRANSACTION) {
                return;
            }
            ClientTransaction transaction = event.getClientTransaction();
            Object data = transaction.getApplicationData();
            logger.debug("No answer to " + transaction.getRequest().getMethod());
            if (data instanceof Registration registration) {
                registration.done.countDown();
                if (!registration.unregister) {
                    registered = false;
                    listener.registerFailed(null);
                }
            } else if (data instanceof Call call && !call.ended && call.transaction == transaction) {
                endCall(call);
                if (!call.cancelRequested) {
                    try { // an unanswered request counts as 408 Request Timeout (RFC 3261 8.1.3.1)
                        listener.error(new SipResponse(
                                messages.createResponse(Response.REQUEST_TIMEOUT, transaction.getRequest())));
                    } catch (Exception e) {
                        logger.error("Error reporting the timeout of call " + call.callId, e);
                    }
                }
            }
        }

        @Override
        public void processIOException(IOExceptionEvent event) {
            logger.error("SIP transport error towards " + event.getHost() + ":" + event.getPort());
        }

        @Override
        public void processTransactionTerminated(TransactionTerminatedEvent event) {
        }

        @Override
        public void processDialogTerminated(DialogTerminatedEvent event) {
        }
    }
}
