/*
 * Stands in for MicroEmulator 2.0.4's javax.microedition.media.Manager (this class comes before
 * the emulator's jar on the class path, so the jar is left as it is). The emulator's Manager
 * answers createPlayer(String) with null for every locator, so a camera cannot be reached
 * through it; here "capture://..." gets the stand-in camera, CapturePlayer. Everything else is
 * what the emulator's Manager does: WAV, AU and MP3 streams play through its SampledAudioPlayer,
 * MIDI through its MidiAudioPlayer, tones through its PCTone.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        // JSR-135 lists the supported content types here; this stub always gives none.
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    /**
     * "capture://image" and "capture://video" give the stand-in camera; any other locator gives
     * null, as in the emulator.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator != null && locator.startsWith(CapturePlayer.PROTOCOL)) {
            return new CapturePlayer(locator);
        }
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        } else if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        // JSR-135 throws MediaException for a type it cannot play; this stub returns null instead.
        return null;
    }

    public static synchronized void playTone(int frequency, int time, int volume) throws MediaException {
        pcTone.play(frequency, time, volume);
    }
}
