/*
 * Loads a MIDI sequence from a stream into the system sequencer and drives it through the Player
 * calls, tracking progress in an int state that the listener registered at construction is handed
 * along with this player. rewind, start and stop all read that state first. A state of 0 makes
 * them throw. A state of 400 makes start and rewind return at once. A state of 100 or 200 makes
 * start rewind to the beginning before playing.
 */
package javax.media;

import java.io.InputStream;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

public final class MidiPlayer
extends BasePlayer
{
	private Sequence    sequence;
	private Sequencer   sequencer;
    // 0 until loaded, 100 once played to its end, 300 when stopped, 400 while playing
    int					state;

	public MidiPlayer( InputStream in )
	{
		try
		{
            sequence = MidiSystem.getSequence( in );
            sequencer = MidiSystem.getSequencer();
            sequencer.open();
            sequencer.setSequence( sequence );
            sequencer.addMetaEventListener( new SequenceEndListener( this ) );
            // Set last, so a failure at any earlier step leaves state at its default 0, and
            // rewind, start and stop then throw IllegalStateException.
            state = 300;
        }
		catch ( Exception e )
		{
            e.printStackTrace();
        }
	}

    // Player implementation

    @Override
    public final void rewind() throws PlayerException
    {
        if ( state == 400 )
        {
            return;
        }

        if ( state == 0 )
        {
            throw new IllegalStateException();
        }

        try
        {
            if ( sequencer.isRunning() )
            {
                sequencer.stop();
            }

            // Position 0 is the start of the sequence; state 300 lets the next start play from
            // here without rewinding again.
            sequencer.setMicrosecondPosition( 0 );
            state = 300;
        }
        catch ( Exception e )
        {
            throw new PlayerException( e.getMessage() );
        }
    }

    @Override
    public final void setLoopCount(int count)
    {
        // -1 loops forever; n plays n times in all, which is n - 1 repeats for the sequencer.
        sequencer.setLoopCount( count == -1 ? Sequencer.LOOP_CONTINUOUSLY : count - 1 );
    }

    @Override
    public final void start() throws PlayerException
    {
	    switch ( state )
	    {
	        case 0:
	            throw new IllegalStateException();

	        case 100:
            case 200:
	            rewind();
	            break;

	        case 400:
	            return;

	        default:
	            break;
		}
        sequencer.start();
        state = 400;
        // Listeners hear "started" only after the sequencer runs and state is 400; a start while
        // already playing returns earlier and notifies nothing.
        notifyListeners( "started", null );
    }

	@Override
	public final void stop()
    {
	    if ( state == 0 )
	    {
	        throw new IllegalStateException();
	    }

		sequencer.stop();
        state = 300;
        notifyListeners( "stopped", null );
	}
}
