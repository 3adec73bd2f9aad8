package com.garvozo.alarming.notification.sip.content;

import com.garvozo.alarming.notification.sip.content.phrases.Phrase;
import com.garvozo.ignition.common.util.LoggerEx;

/**
 * A script director is responsible for executing the media management of
 * a script; i.e., playing phrase by phrase, handling transitions in the
 * playlist, and respecting the wishes of the user.
 */
public abstract class ScriptDirector implements Runnable {
    LoggerEx log = LoggerEx.newBuilder().build("alarm.Notification.Voice.ScriptDirector");

    Script script;
    Phrase current;
    boolean isCanceled = false;

    protected ScriptDirector() {
    }

    protected ScriptDirector(Script script) {
        this.script = script;
    }

    protected LoggerEx getLogger() {
        return log;
    }

    public void setScript(Script script) {
        this.script = script;
        this.current = null;
        this.isCanceled = false;
    }

    protected abstract void playPhrase(Phrase p) throws Exception;

    @Override
    public void run() {
        try {
            try {
                setup();
            } catch (Exception e) {
                log.error("Error setting up script director, will not execute script.", e);
                return;
            }

            try {
                execute();
            } catch (InterruptedException ie) {
                // we'd like to easily interrupt script execution
                log.debug("Interrupted exception, probably due to playback cancellation.", ie);
            } catch (Exception e) {
                log.error("Error executing script.", e);
            }
        } finally {
            teardown();
        }
    }

    public void cancel() {
        isCanceled = true;
        synchronized (this) {
            if (current != null) {
                current.cancel();
            }
        }
    }

    protected boolean isCanceled() {
        return isCanceled;
    }


    // Override anything but execute as necessary if you have a fancy implementation
    protected void setup() throws Exception {
    }

    protected void teardown() {
    }


    protected void execute() throws Exception {
        Phrase curPhrase;

        synchronized (this) {
            current = script.getCurrentPhrase();
            curPhrase = current;
        }

        while (curPhrase != null && !isCanceled()) {
            log.debugf("Playing phrase: %s", current);
            playPhrase(curPhrase);

            String next = curPhrase.next();

            synchronized (this) {
                log.debugf("Transitioning to phrase: %s", next);

                current = script.transitionTo(next);
                curPhrase = current;
            }
        }
    }

    public void handleFeedback(char digit) {
        synchronized (this) {
            if (current != null) {
                current.handleFeedback(digit);
            }
        }
    }
}
