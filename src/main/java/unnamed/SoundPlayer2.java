/*
 * Plays a single sound resource through an MMAPI Player that is created when first needed and
 * reused. play rewinds and restarts the sound, unless any instance started a sound within the
 * shared minimum interval. stop(false) only halts playback, while stop(true) releases the player
 * so the next play builds a new one. End-of-media events close the player, and all media errors
 * are swallowed, so callers get no signal of failure.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import calrarel.CalraRel;

public final class SoundPlayer2 implements PlayerListener
{
    private Player player;
    private String fileName;
    private int volume = 50;
    private boolean looping;
    /**
     * These two fields are static and shared by all instances, so starting any sound throttles
     * every other one.
     */
    private static long lastStartTime = 0;
    private static long minInterval = 0;

    public SoundPlayer2(String fileName, int volume)
    {
        this.fileName = fileName;
        this.volume = volume;
    }

    private Player createPlayer(String fileName)
    {
        Player player = null;
        try
        {
            galaxy.Midlet.sout("sound.file = " + fileName);
            String type = "audio/midi";
            // The suffix test has no dot: "a.mp3" selects audio/mpeg, and every other name, such
            // as "a.mid", is played as MIDI.
            if (fileName.endsWith("mp3"))
                type = "audio/mpeg";
            InputStream is = CalraRel.getResourceAsStream(getClass(), fileName, "dc");
            player = Manager.createPlayer(is, type);
            // The player reports its end of media to playerUpdate.
            player.addPlayerListener(this);

            player.prefetch();
        }
        catch (MediaException e)
        {
        }
        catch (IOException e)
        {
        }
        return player;
    }

    public final void play()
    {
        if (player == null) player = createPlayer(fileName);

        if (player != null)
        {
            // With minInterval 300, a last start at 1000 ms and a current time of 1200 ms, 200 <
            // 300, so the call is ignored. An interval of 0 never blocks.
            if (System.currentTimeMillis() - lastStartTime < minInterval)
            {
                return;
            }
            try
            {
                // Stopping first lets a sound that is still playing restart from its beginning
                // instead of being ignored.
                stop(false);
                setVolume(volume);
                player.setMediaTime(0);
                player.start();
                // The time is recorded only after start succeeds, so a failed start does not
                // throttle later calls.
                lastStartTime = System.currentTimeMillis();

            }
            catch (IllegalStateException e)
            {
            }
            catch (MediaException e)
            {
            }
        }
    }

    /**
     * Without deallocate the player is kept and can restart. With it, the player is closed and set
     * to null so play recreates it.
     */
    public final void stop(boolean deallocate)
    {
        if (player != null)
        {
            try
            {
                player.stop();
                if (deallocate)
                {        
                    player.deallocate();
                    player.close();
                    player = null;
                }
            }
            catch (MediaException e)
            {
            }
        }
    }

    private void setVolume(int volume)
    {
        if (player == null) return;
        this.volume = volume;
        // The level is clamped to 0..100 before it is stored, so 150 becomes 100. Only the first
        // VolumeControl found is set.
        if (this.volume < 0)
            this.volume = 0;
        if (this.volume > 100)
            this.volume = 100;

        try
        {
            Control[] controls = player.getControls();
            // MicroEmulator's players give null instead of an empty array.
            for (int i = 0; controls != null && i < controls.length; i++)
            {
                if (controls[i] instanceof VolumeControl)
                {
                    ((VolumeControl) controls[i]).setLevel(this.volume);
                    break;
                }
            }
        }
        catch (IllegalArgumentException e)
        {
        }
        catch (IllegalStateException e)
        {
        }
    }

    public final void playerUpdate(Player source, String event, Object data)
    {
        // Events from a player that was already replaced are ignored.
        if (source != player) return;
        if (event.equals(PlayerListener.END_OF_MEDIA))
        {
            // MicroEmulator's players close themselves at the end of the media, so the player is
            // closed and dropped here, and play makes a new one.
            player.close();
            player = null;
            if (looping)
            {
                play();
            }
        }
    }

    public static void setMinInterval(int interval)
    {
        minInterval = interval;
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("dc");
        lastStartTime = 0;
        minInterval = 0;
    }

    public static void staticSuperCleaningRoutine()
    {
        lastStartTime = 0;
        minInterval = 0;
    }

    static
    {
        CalraRel.classLoaded("dc");
    }
}
