package unnamed;

import galaxy.Midlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import calrarel.CalraRel;

/**
 * SoundPlayer — wrapper for MIDI (and MP3, where supported) playback using
 * javax.microedition.media.Manager on MIDP 2 devices. Provides volume control,
 * playback looping, and throttling to limit sound spam.
 */
public final class SoundPlayer implements PlayerListener {

    private Player player;
    private boolean looping;
    private String file;
    private int volume = 50;
    private static long lastPlayTime = 0;
    private static long minInterval = 0;

    /**
     * Create a SoundPlayer for a resource path.
     *
     * @param file resource name (relative to class)
     * @param volume initial volume 0..100
     */
    public SoundPlayer(String file, int volume) {
        this.file = file;
        this.volume = volume;
    }

    /**
     * Returns null when the stream cannot be opened or the player cannot be created or prefetched,
     * so callers must check it.
     */
    private Player createPlayer(final String resourceName) {
        Player p;

        p = null;

        try {
            Midlet.sout("sound.file = " + resourceName);

            // MIME type detection by extension.
            String mime = "audio/midi";

            // Only a trailing "mp3" picks the MPEG type; every other name is treated as MIDI.
            if (resourceName.endsWith("mp3")) {
                mime = "audio/mpeg";
            }

            final InputStream in = CalraRel.getResourceAsStream(
                    getClass(),
                    resourceName, "be");

            p = Manager.createPlayer(in, mime);
            // The player reports its end of media to playerUpdate.
            p.addPlayerListener(this);
            // Prefetching here cuts the delay before the first start.
            p.prefetch();

        } catch (MediaException e) {
        } catch (IOException e) {
        }

        return p;
    }

    /**
     * Start playing the loaded sound. Respects minimum interval throttle
     * defined by SoundPlayer.setMinInterval.
     */
    public final void play() {
        if (player == null) {
            // The player is created lazily on first play and created again after stop(true) has
            // released it.
            player = createPlayer(file);
        }

        if (player == null) {
            return;
        }

        // The throttle is static, so all SoundPlayer instances share one minimum gap between
        // starts.
        if (System.currentTimeMillis() - lastPlayTime < minInterval) {
            return;
        }

        try {
            // Stops first so a sound already playing restarts from the beginning instead of being
            // ignored.
            stop(false);
            applyVolume(volume);
            player.setMediaTime(0);
            player.start();
            // Only a successful start updates the throttle time.
            lastPlayTime = System.currentTimeMillis();
        } catch (IllegalStateException e) {
        } catch (MediaException e) {
        }
    }

    /**
     * Stop playback and optionally release resources.
     *
     * @param release when true, deallocates and closes the player.
     */
    public final void stop(boolean release) {
        if (player == null) {
            return;
        }

        try {
            player.stop();

            if (release) {
                player.deallocate();
                player.close();
                player = null;
            }
        } catch (MediaException e) {
        }
    }

    private void applyVolume(int newVolume) {
        if (player == null) {
            return;
        }

        volume = newVolume;

        // Clamps to the 0..100 range that VolumeControl.setLevel takes; the clamped value is kept.
        if (volume < 0) {
            volume = 0;
        }

        if (volume > 100) {
            volume = 100;
        }

        try {
            final Control[] controls = player.getControls();
            // MicroEmulator's players give null instead of an empty array.
            for (int i = 0; controls != null && i < controls.length; ++i) {
                // Only the first VolumeControl found is set.
                if (controls[i] instanceof VolumeControl) {
                    ((VolumeControl) controls[i]).setLevel(volume);
                    return;
                }
            }
        } catch (IllegalArgumentException e) {
        } catch (IllegalStateException e) {
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // Ignores events from players other than the current one, for example one already
        // released.
        if (player != this.player) {
            return;
        }

        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            // MicroEmulator's players close themselves at the end of the media, so the player is
            // closed and dropped here, and play() makes a new one.
            player.close();
            this.player = null;
            if (looping) {
                // Looping restarts through play(), so the minimum interval also applies to loops.
                play();
            }
        }
    }

    /**
     * Set the minimum interval (milliseconds) between sound starts to avoid
     * flooding when many events occur quickly.
     */
    public static void setMinInterval(int value) {
        minInterval = value;
    }

    static {
        CalraRel.classLoaded("be");
        lastPlayTime = 0;
        minInterval = 0;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("be");
        lastPlayTime = 0;
        minInterval = 0;
    }

    public static void staticSuperCleaningRoutine() {
        lastPlayTime = 0;
        minInterval = 0;
    }

}
