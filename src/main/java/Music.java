import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The dialogue music: a looping MIDI player. On a device without sound it plays nothing.
 */
final class Music
{
    private Player player = null;
    boolean playing = false;

    Music(String resource)
    {
        try {
            player = Manager.createPlayer(Music.class.getResourceAsStream(resource), "audio/midi");
            player.setLoopCount(-1);
        } catch(Exception e) {
            player = null;
        }
    }

    final void start()
    {
        playing = true;
        try {
            if(player != null) {
                player.start();
            }
        } catch(MediaException e) {
            // a device without sound
        }
    }

    final void stop()
    {
        playing = false;
        try {
            if(player != null) {
                player.stop();
            }
        } catch(MediaException e) {
            // a device without sound
        }
    }
}
