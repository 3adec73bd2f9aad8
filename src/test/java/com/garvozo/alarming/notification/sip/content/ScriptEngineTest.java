/*
 * Exercises the call script engine without a network. It covers how a Script moves between
 * phrases, how phrase groups, jump phrases, empty phrases and feedback handlers turn key presses
 * into the next phrase, and how PeersScriptDirector streams WAV audio. The fake talker records
 * every text it renders in said and, when keys holds a key for that text, passes the key to the
 * current director, so the key arrives while its phrase is being rendered. play runs a
 * ScriptDirector whose playPhrase only fetches audio, while stream runs the real director on its
 * own thread and reads blocks until the script ends.
 */
package com.garvozo.alarming.notification.sip.content;

import com.garvozo.alarming.notification.sip.content.feedback.DigitMapHandler;
import com.garvozo.alarming.notification.sip.content.feedback.FeedbackHandler;
import com.garvozo.alarming.notification.sip.content.feedback.SeriesMatchHandler;
import com.garvozo.alarming.notification.sip.content.phrases.AbstractPhrase;
import com.garvozo.alarming.notification.sip.content.phrases.EmptyPhrase;
import com.garvozo.alarming.notification.sip.content.phrases.JumpPhrase;
import com.garvozo.alarming.notification.sip.content.phrases.Phrase;
import com.garvozo.alarming.notification.sip.content.phrases.PhraseGroup;
import com.garvozo.alarming.notification.sip.content.phrases.TtsPhrase;
import com.garvozo.alarming.notification.sip.content.phrases.WavPhrase;
import com.garvozo.alarming.notification.sip.content.scripts.TestScript;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.services.tts.TTSSpeed;
import com.garvozo.ignition.gateway.services.tts.TTSTalker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScriptEngineTest {
    /**
     * 8 kHz, 16 bit, mono, signed, little-endian: 2 bytes per sample, so 8000 bytes last 0.5 s.
     */
    private static final AudioFormat CALL_AUDIO = new AudioFormat(8000, 16, 1, true, false);

    @TempDir
    Path dir;

    // what the phrases said, in order; a key pressed while a text is said (the first time)
    private final List<String> said = new ArrayList<>();
    /**
     * Keyed by rendered text; remove makes each key fire only the first time its text is said, so
     * a repeated phrase plays through without the key.
     */
    private final Map<String, Character> keys = new HashMap<>();
    /**
     * Assigned by play before the director runs; the talker sends keys to it, so a key must not be
     * set for a text rendered before play has assigned it.
     */
    private ScriptDirector director;
    private final TTSTalker talker = new TTSTalker() {
        @Override
        public boolean isAvailable() {
            return true;
        }

        @Override
        public AudioInputStream render(String text) {
            said.add(text);
            Character key = keys.remove(text);
            if (key != null) {
                director.handleFeedback(key);
            }
            // Null audio is enough here, because play's director only calls getAudio and never
            // plays anything.
            return null;
        }

        @Override
        public void setDesiredSpeed(TTSSpeed speed) {
        }
    };

    @Test
    void peersDirectorStreamsWavPhrasesAndFollowsKeys() throws Exception {
        // The ramp of i * 7, wrapped to a byte, makes the bytes vary, so assertArrayEquals can
        // show that the first WAV comes through unchanged.
        byte[] pcm = new byte[8000]; // 0.5 s, call format
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (i * 7);
        }
        File wav = wav("half-second.wav", pcm, CALL_AUDIO);
        // 400 unsigned 8 bit samples widen to 800 bytes of signed 16 bit; unsigned 200 becomes 200
        // - 128 = 72 in the high byte, which is the odd index in little-endian order.
        byte[] pcm8 = new byte[400]; // 0.05 s, 8 bit unsigned: converted to the call's 16 bit
        Arrays.fill(pcm8, (byte) 200);
        File wav8 = wav("8bit.wav", pcm8, new AudioFormat(8000, 8, 1, false, false));

        Script script = new Script();
        script.addPhrase(new WavPhrase("first", wav), true);
        script.addPhrase(new WavPhrase("second", wav8), true);
        long start = System.currentTimeMillis();
        byte[] streamed = stream(script, null);
        assertTrue(System.currentTimeMillis() - start >= 500, "paced to playback time");
        // 8000 + 2 * 400 = 8800 bytes, so nothing is added between the two phrases.
        assertEquals(pcm.length + 2 * pcm8.length, streamed.length);
        assertArrayEquals(pcm, Arrays.copyOf(streamed, pcm.length));
        for (int i = pcm.length + 1; i < streamed.length; i += 2) {
            assertEquals(200 - 128, streamed[i]); // high byte of each 16 bit sample
        }

        // a key mapped to another phrase stops the WAV playing and goes there
        script = new Script();
        // The key is pressed after the first block is read and maps to 'second', which is added
        // without the playlist flag and is reached only through that key.
        script.addPhrase(new WavPhrase("first", wav, new DigitMapHandler().add('9', "second")), true);
        script.addPhrase(new WavPhrase("second", wav8));
        streamed = stream(script, '9');
        // The output starts with the first WAV's first byte and ends with the 8 bit WAV's high
        // byte, which shows the jump happened partway through the stream.
        assertTrue(streamed.length < pcm.length, "first WAV cut short: " + streamed.length);
        assertEquals(pcm[0], streamed[0]);
        assertEquals(200 - 128, streamed[streamed.length - 1]);
    }

    @Test
    void scriptNavigation() {
        Script script = new Script();
        for (String id : List.of("a", "b", "c")) {
            script.addPhrase(tts(id), true);
        }
        // Without the playlist flag a phrase can be reached only by its id, and getPlaylist leaves
        // it out.
        script.addPhrase(tts("x")); // a branch off the playlist
        assertEquals(List.of("a", "b", "c"), script.getPlaylist());

        assertEquals("a", script.getCurrentPhrase().getId());
        assertEquals("b", script.transitionTo(PhraseId.NEXT).getId());
        assertEquals("b", script.transitionTo(PhraseId.REPEAT).getId());
        assertEquals("x", script.transitionTo("x").getId());
        assertEquals("b", script.transitionTo(PhraseId.PREVIOUS).getId()); // back to the playlist phrase played last
        assertEquals("c", script.transitionTo(PhraseId.NEXT).getId());
        assertEquals("b", script.transitionTo(PhraseId.PREVIOUS).getId()); // the playlist phrase before "c"
        assertEquals("c", script.transitionTo(PhraseId.NEXT).getId());
        // Past the end of the playlist NEXT yields null, as do FINISH and a null id; an unknown id
        // throws instead.
        assertNull(script.transitionTo(PhraseId.NEXT));
        assertNull(script.transitionTo(PhraseId.FINISH));
        assertNull(script.transitionTo(null));
        assertEquals("Unknown phrase identifier 'nope'",
            assertThrows(IllegalArgumentException.class, () -> script.transitionTo("nope")).getMessage());

        // played: a key on "a" branches to "x", which goes back; "b" finishes the script
        ((AbstractPhrase) script.transitionTo("a")).setFeedbackHandler(new DigitMapHandler().add('4', "x"));
        ((AbstractPhrase) script.transitionTo("x")).setDefaultNext(PhraseId.PREVIOUS);
        ((AbstractPhrase) script.transitionTo("b")).setDefaultNext(PhraseId.FINISH);
        // The key fires only on the first render of 'a', so 'x' returns there, 'a' then goes on by
        // default to 'b', and the FINISH on 'b' ends the run: a, x, a, b.
        keys.put("a", '4');
        assertEquals(List.of("a", "x", "a", "b"), play(new Script(script)));

        // a phrase twice in the playlist: each entry keeps its own place
        Script twice = new Script();
        // The same TtsPhrase object sits at playlist positions 0 and 2; NEXT from the second entry
        // ends the script instead of going to 'b' again, so the position is tracked per entry.
        TtsPhrase a = tts("a");
        twice.addPhrase(a, true);
        twice.addPhrase(tts("b"), true);
        twice.addPhrase(a, true);
        assertEquals("a", twice.getCurrentPhrase().getId());
        assertEquals("b", twice.transitionTo(PhraseId.NEXT).getId());
        assertEquals("a", twice.transitionTo(PhraseId.NEXT).getId());
        assertEquals("b", twice.transitionTo(PhraseId.PREVIOUS).getId());
        assertEquals("a", twice.transitionTo(PhraseId.NEXT).getId());
        assertNull(twice.transitionTo(PhraseId.NEXT));
    }

    @Test
    void phraseGroupRepeatsStepsBackAndJumps() {
        Script script = new Script();
        // The null entry between 'alarm' and 'options' adds nothing to what is said, as the
        // expected list shows.
        script.addPhrase(PhraseGroup.of(tts("alarm"), null, tts("options"),
                new JumpPhrase("again", PhraseId.PREVIOUS, 2, PhraseId.NEXT))
            .setFeedbackHandler(new DigitMapHandler().add('3', PhraseId.REPEAT_GROUP)), true);
        script.addPhrase(tts("goodbye"), true);
        keys.put("options", '3');
        // 3 repeats the group; then the jump steps back to the options once, and on its second hit goes on
        assertEquals(List.of("alarm", "options", "alarm", "options", "options", "goodbye"), play(script));

        // stepping back from the group's first phrase plays it again, not past the group
        said.clear();
        script = new Script();
        // The jump is the group's first phrase: its first hit goes back to itself and its second
        // goes NEXT, and the jump says nothing, so only 'rest' is heard.
        script.addPhrase(PhraseGroup.of(new JumpPhrase("back", PhraseId.PREVIOUS, 2, PhraseId.NEXT), tts("rest")), true);
        assertEquals(List.of("rest"), play(script));
    }

    @Test
    void emptyPhraseAndFeedbackHandlers() throws Exception {
        // The first argument is the wait in seconds; with no key, next returns only after that
        // wait, and 900 ms allows for timer slack.
        EmptyPhrase wait = new EmptyPhrase(1, new DigitMapHandler().add('1', "one"));
        assertNull(wait.getAudio());
        long start = System.currentTimeMillis();
        assertEquals(PhraseId.NEXT, wait.next()); // no key: on after its time allowance
        assertTrue(System.currentTimeMillis() - start >= 900);

        EmptyPhrase keyed = new EmptyPhrase(60, new DigitMapHandler().add('1', "one"));
        // getAudio is called first, as a director would before next; the 30 s bound shows the key
        // from the other thread ended the 60 s wait early.
        keyed.getAudio();
        new Thread(() -> keyed.handleFeedback('1')).start();
        start = System.currentTimeMillis();
        assertEquals("one", keyed.next());
        assertTrue(System.currentTimeMillis() - start < 30_000);

        DigitMapHandler map = new DigitMapHandler().add('1', "one");
        // input reports whether the digit was consumed; without a fallback an unmapped digit is
        // refused, and with one '7' maps to 'other'.
        assertFalse(map.input('7')); // not consumed
        assertEquals(List.of("one"), outputs(map, "1"));
        assertEquals(List.of("other"), outputs(map.setFallback("other"), "7"));

        SeriesMatchHandler pin = new SeriesMatchHandler("1234", "hit", "miss");
        // Outputs stay null while digits are collected, and the decision comes only at the
        // delimiter: four nulls, then 'hit'.
        assertEquals(Arrays.asList(null, null, null, null, "hit"), outputs(pin, "1234#"));
        assertEquals(Arrays.asList(null, null, "miss"), outputs(pin, "99#")); // buffer starts afresh after '#'
        pin.setDelimiter('*');
        pin.setDesiredSequence("55");
        assertEquals(Arrays.asList(null, null, "hit"), outputs(pin, "55*"));
        // With '*' as the delimiter, '#' counts as a digit, so the buffer at '*' is '55#', which
        // does not match '55'; the fourth output is therefore 'miss'.
        assertEquals("miss", outputs(pin, "55#*").get(3)); // '#' is no longer the delimiter
    }

    @Test
    void testScriptCallFlow() throws Exception {
        // The same event passed twice gives a two-event context, which the script reports at
        // playlist position 4 as 'There are 2 events.'.
        AlarmEvent event = new AlarmEvent(UUID.randomUUID(), QualifiedPath.of("prov", "default", "tag", "A"));
        Script script = TestScript.buildFor(new NotificationContext(List.of(event, event), new User("default", "a"),
            Set.of(), null));
        List<String> playlist = script.getPlaylist();
        assertEquals(8, playlist.size());
        assertEquals(List.of("challenge", "challengejump", "challengepassed"), playlist.subList(1, 4));
        assertEquals("goodbye", playlist.get(7));
        assertEquals("There are 2 events.", ((TtsPhrase) script.transitionTo(playlist.get(4))).getStringValue());

        // Digits go through the phrase's handler and only '#' settles the result read by next:
        // '12#' leads to invalidpin, '0000#' to challengepassed.
        Phrase challenge = script.transitionTo("challenge");
        "12#".chars().forEach(c -> challenge.handleFeedback((char) c));
        assertEquals("invalidpin", challenge.next());
        "0000#".chars().forEach(c -> challenge.handleFeedback((char) c));
        assertEquals("challengepassed", challenge.next());
        // The default next of challengepassed leads to playlist position 4, the phrase giving the
        // event count.
        assertEquals(playlist.get(4), script.transitionTo(script.transitionTo("challengepassed").next()).getId());

        Phrase jump = script.transitionTo("challengejump");
        // Each getAudio counts as one try: after two tries next still returns 'challenge', after
        // the third it returns 'goodbye'.
        jump.getAudio();
        jump.getAudio();
        assertEquals("challenge", jump.next());
        jump.getAudio();
        assertEquals("goodbye", jump.next()); // after 3 tries

        FeedbackHandler alarm = ((AbstractPhrase) script.transitionTo(playlist.get(6))).getFeedbackHandler();
        assertEquals(Arrays.asList("ackconfirm", "ignoreconfirm", "_repeat_group_"), outputs(alarm, "123"));
        assertFalse(alarm.input('4'));
    }

    private TtsPhrase tts(String text) {
        // The text doubles as the phrase id, so said holds ids and one list can check both
        // navigation and speech.
        TtsPhrase p = new TtsPhrase(text, text);
        p.setTts(talker);
        return p;
    }

    /** Plays the script as a call's director does, without waiting for audio; what the phrases said. */
    private List<String> play(Script script) {
        // playPhrase only calls getAudio, which is where the talker records text and injects keys;
        // no timing or audio lines are involved. The field keeps the director so the talker can
        // reach it.
        director = new ScriptDirector(script) {
            @Override
            protected void playPhrase(Phrase p) throws Exception {
                p.getAudio();
            }
        };
        director.run();
        // Returns the shared list itself, so a second play within one test appends to it unless
        // said is cleared first.
        return said;
    }

    private static List<String> outputs(FeedbackHandler handler, String digits) {
        List<String> out = new ArrayList<>();
        for (char c : digits.toCharArray()) {
            // Every digit must be consumed or the test fails; output is read after each digit,
            // giving one entry per digit.
            assertTrue(handler.input(c));
            out.add(handler.output());
        }
        return out;
    }

    private File wav(String name, byte[] pcm, AudioFormat format) throws Exception {
        File f = dir.resolve(name).toFile();
        // The frame count is bytes divided by frame size: 8000 / 2 = 4000 frames for the 16 bit
        // file, 400 / 1 = 400 for the 8 bit one.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / format.getFrameSize()),
            AudioFileFormat.Type.WAVE, f);
        return f;
    }

    /**
     * Plays the script through the director a call uses and reads the audio as the SIP stack's RTP sender does, until
     * the script ends; the key, if any, is pressed once the first block was read.
     */
    private static byte[] stream(Script script, Character key) throws Exception {
        // The lines are opened before the player thread starts. A second thread waits for the
        // player to finish and then closes the lines, and the read loop below ends only when
        // readData returns null.
        PeersScriptDirector director = new PeersScriptDirector();
        director.setScript(script);
        director.openAndStartLines();
        Thread playing = new Thread(director);
        playing.start();
        new Thread(() -> {
            try {
                playing.join();
            } catch (InterruptedException ignored) {
            }
            director.closeLines();
        }).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] block;
        while ((block = director.readData()) != null) {
            assertTrue(block.length <= 960);
            out.write(block);
            // The key is pressed once, right after the first block, and then cleared so later
            // blocks are read without it.
            if (key != null) {
                director.handleFeedback(key);
                key = null;
            }
        }
        return out.toByteArray();
    }
}
