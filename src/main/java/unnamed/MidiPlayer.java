/*
 * Wraps one media Player for a MIDI resource: the constructor loads, realizes, sets the loop count
 * and prefetches it, play starts it, rewind stops it and returns to the start, setVolume sets its
 * level and release frees it. Failures are swallowed, so a failed load leaves player null or
 * partly prepared.
 */
package unnamed;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
    public Player player;

    public MidiPlayer(String path, int repeats) {
        try {
            // The path is resolved through the String class, so it needs a leading slash to name a
            // resource from the root of the application's resources.
            this.player = Manager.createPlayer("0".getClass().getResourceAsStream(path), "audio/midi");
            this.player.realize();
            this.player.setLoopCount(repeats);
            this.player.prefetch();
        } catch (Exception unused) {
        }
    }

    public final void play() {
        try {
            this.player.start();
        } catch (Exception unused) {
        }
    }

    public final void rewind() {
        try {
            // 400 = Player.STARTED
            if (this.player.getState() == 400) {
                this.player.stop();
            }
            this.player.setMediaTime(0L);
        } catch (Exception unused) {
        }
    }

    public final void setVolume(int vol) {
        if (this.player == null) {
            return;
        }
        VolumeControl vc = (VolumeControl) ((Controllable) this.player).getControl("VolumeControl");
        vc.setLevel(vol);
    }

    /**
     * Afterwards player is null, so setVolume returns at once.
     */
    public final void release() {
        try {
            if (this.player == null) {
                return;
            }
            if (this.player.getState() == 400) {
                this.player.stop();
            }
            this.player.deallocate();
            this.player.close();
            this.player = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
