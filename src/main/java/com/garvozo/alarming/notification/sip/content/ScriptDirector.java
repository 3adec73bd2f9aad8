/*
 * Drives playback of a Script: run calls setup, then execute, then teardown, and teardown runs
 * even if setup or execute fails, while a setup failure skips execute. execute starts from the
 * script's current phrase, hands it to the subclass's playPhrase, then asks the phrase for its
 * next id and moves the script there, until no phrase is left or the director is cancelled. The
 * current phrase is shared under this object's lock, so cancel and handleFeedback from other
 * threads reach the phrase being played.
 */
package com.garvozo.alarming.notification.sip.content;

import com.garvozo.alarming.notification.sip.content.phrases.Phrase;
import com.garvozo.ignition.common.util.LoggerEx;

/**
 * A top-level script director, reads a script top to bottom and passes each phrase along to its subclass implementation
 * for playback.
 */
public abstract class ScriptDirector implements Runnable {

    LoggerEx log = LoggerEx.newBuilder().build("alarm.Notification.Voice.ScriptDirector");
    Script script;
    Phrase current;
    boolean isCanceled = false;

    public ScriptDirector() {

    }

    public ScriptDirector(Script script) {
        this.script = script;
    }

    protected LoggerEx getLogger() {
        return log;
    }

    public void setScript(Script script) {
        this.script = script;
        // Clearing the current phrase and the cancel flag lets one director be reused for another
        // script.
        current = null;
        isCanceled = false;
    }

    protected abstract void playPhrase(Phrase p) throws Exception;

    @Override
    public void run(){
        try {
            try{
                setup();
            }catch (Exception e){
                log.error("Error setting up script director, will not execute script.",e);
                return;
            }
            try{
                execute();
            }catch(InterruptedException ie){
                // An interruption ends the script quietly; teardown still runs.
                log.debug("Interrupted exception, probably due to playback cancellation.", ie);
            }catch(Exception e){
                log.error("Error executing script.",e);
            }
        } finally {
            teardown();
        }
    }

    public void cancel()
    {
        // The flag is set first so the loop stops after this phrase, and cancelling the current
        // phrase cuts short the one playing now.
        isCanceled = true;
        synchronized(this) {
            if(current != null){
                current.cancel();
            }
        }
    }

    protected boolean isCanceled(){
        return isCanceled;
    }

    protected void setup() throws Exception {

    }

    protected void teardown() {

    }

    protected void execute() throws Exception {

        String next = null;
        Phrase curPhrase;

        synchronized(this) {
            current = script.getCurrentPhrase();
            curPhrase = current;
        }

        while (curPhrase != null && !isCanceled()) {
            log.debugf("Playing phrase: %s",current);
            playPhrase(curPhrase);
            next = curPhrase.next();
            synchronized(this) {
                log.debugf("Transitioning to phrase: %s",next);
                // A null id ends the loop, and an unknown id throws IllegalArgumentException,
                // which run logs as an error.
                current = script.transitionTo(next);
                curPhrase = current;
            }
        }
    }

    /**
     * Possibly do something with information supplied from the receiver. This assumes that the current phrase
     * uses feedback mechanisms.
     *
     * @param digit the digit that was keyed by the user
     */
    public void handleFeedback(char digit){
        synchronized(this) {
            if (current != null){
                current.handleFeedback(digit);
            }
        }
    }
}
