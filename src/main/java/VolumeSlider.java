/*
 * Plays one looped MIDI track at a time and sets player volume from a shared 0 to 8 level.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The stage music ("/a/<id>.mid", looped) and its volume, level 0 to 8.
 */
public final class VolumeSlider {
    public static int level = 6;
    public static Player sound;

    private VolumeSlider() {
    }

    public static void play(int id) {
        // The previous track is closed first, so only one player is kept.
        stop();
        try {
            sound = Manager.createPlayer(VolumeSlider.class.getResourceAsStream("/a/" + id + ".mid"), "audio/midi");
            sound.setLoopCount(-1);
            // Realized before setVolume, since the volume control is read from the player.
            sound.realize();
            setVolume(sound);
            sound.start();
        } catch (Exception e) {
            // No music where the device has none.
            sound = null;
        }
    }

    public static void stop() {
        if (sound != null) {
            sound.close();
            sound = null;
        }
    }

    /**
     * Applies level to player.
     */
    public static void setVolume(Player player) {
        if (player == null)
            return;
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null)
            control.setLevel(level * 100 / 8);
    }
}
