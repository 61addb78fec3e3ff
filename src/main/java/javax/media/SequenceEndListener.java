package javax.media;

import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;

/**
 * Marks a MidiPlayer as ended when its sequencer reaches the end of the sequence, so the next
 * start rewinds, and tells its listeners "endOfMedia". Java's sequencer sends the end-of-track
 * event (type 47) once the last loop is played, not at the end of each loop.
 */
final class SequenceEndListener
implements MetaEventListener
{
    private static final int END_OF_TRACK = 47;

    private final MidiPlayer player;

    SequenceEndListener( MidiPlayer player )
    {
        this.player = player;
    }

    @Override
    public void meta( MetaMessage message )
    {
        if ( message.getType() == END_OF_TRACK )
        {
            player.state = 100;
            player.notifyListeners( "endOfMedia", null );
        }
    }
}
