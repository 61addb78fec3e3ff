package unnamed;

import java.io.InputStream;

import javax.media.ClipPlayer;
import javax.media.MidiPlayer;
import javax.media.Player;
import javax.mobile.ui.Graphics;
import javax.screen.Screen;
import javax.storage.RecordNotFoundException;
import javax.storage.RecordStore;

/**
 * Runs the frame loop: every tickMillis it measures the frame time, updates the current screen
 * and renders it into the display, which is not cleared between frames. Also holds the key state,
 * creates the music players and reads and writes the record tables.
 */
public final class GameClock
{

	/** Key numbers for isKeyDown: 0-9 are the keypad digits, then '*' and '#'. */
	public static final int KEY_STAR = 10;
	public static final int KEY_POUND = 11;
	public static final int UP = 12;
	public static final int DOWN = 13;
	public static final int LEFT = 14;
	public static final int RIGHT = 15;
	public static final int FIRE = 16;
	public static final int JUMP = 17;
	public static final int PAUSE = 18;

	public static GameClock instance;

	/** Milliseconds of the last frame. */
	public static long delta;

	/** One bit per key held and not yet consumed; code sets it to 0 to consume a press. */
	public int keys;

	public long tickMillis = 50;

	/** Milliseconds since the last key press. */
	public long idleTime;

	/** While set, the loop neither updates nor renders. */
	public boolean suspended;

	private final Graphics graphics;

	/** Keys let go since the last update: they stay in keys until that update has seen them. */
	private int released;

	private BaseScreen screen;
	private long lastFrame;
	private boolean running = true;


	public GameClock( Graphics graphics )
	{
		this.graphics = graphics;

		instance = this;
	}


	/**
	 * Acts at once: the old screen is unloaded, the new one initialized and started. The time this
	 * takes does not count as frame time.
	 */
	public final void setScreen( BaseScreen next )
	{
		if ( screen != null )
		{
			screen.unload();
		}

		screen = next;

		next.initialize();
		next.startLevel();

		lastFrame = System.currentTimeMillis();
	}


	/**
	 * One frame: frame time, idle time, the screen's update, then its render with the clip and
	 * translation reset, and the display shown.
	 */
	public final void frame()
	{
		final long now = System.currentTimeMillis();

		delta = lastFrame == 0 ? tickMillis : now - lastFrame;
		lastFrame = now;

		if ( suspended || screen == null )
		{
			return;
		}

		idleTime += delta;

		screen.tick();

		keys &= ~released;
		released = 0;

		graphics.translate( -graphics.getTranslateX(), -graphics.getTranslateY() );
		graphics.restoreClip( 0, 0, Screen.getWidth(), Screen.getHeight() );

		// A screen set during the update is rendered in the same frame.
		screen.render( graphics );

		Screen.pump();
	}


	/**
	 * Runs frames every tickMillis until exit is called.
	 */
	public final void run()
	{
		while ( running )
		{
			final long start = System.currentTimeMillis();

			frame();

			final long rest = tickMillis - ( System.currentTimeMillis() - start );

			try
			{
				Thread.sleep( rest > 1 ? rest : 1 );
			}
			catch ( InterruptedException e )
			{
				return;
			}
		}
	}


	/**
	 * Ends the frame loop, so the program ends.
	 */
	public final void exit()
	{
		running = false;
	}


	/**
	 * The window was hidden (false) or shown again (true).
	 */
	public final void setActive( boolean active )
	{
		if ( screen != null )
		{
			screen.setActive( active );
		}
	}


	public final void keyPressed( int key )
	{
		keys |= 1 << key;
		released &= ~( 1 << key );

		idleTime = 0;
	}


	public final void keyReleased( int key )
	{
		released |= 1 << key;
	}


	public final boolean isKeyDown( int key )
	{
		return ( keys & ( 1 << key ) ) != 0;
	}


	/**
	 * A MidiPlayer for audio/midi, a ClipPlayer for sampled audio, or null for a missing resource.
	 */
	public final Object createPlayer( String resource, String mimeType )
	{
		final InputStream in = getClass().getResourceAsStream( resource );

		if ( in == null )
		{
			return null;
		}

		return "audio/midi".equals( mimeType ) ? new MidiPlayer( in ) : new ClipPlayer( in );
	}


	/**
	 * Starts the player, looping until stopped where loop is 1, once where it is 0. A player that
	 * could not be created or opened plays nothing and leaves the game running.
	 */
	public static void startPlayer( Object player, int loop )
	{
		try
		{
			( ( Player )player ).setLoopCount( loop == 1 ? -1 : 1 );
			( ( Player )player ).start();
		}
		catch ( Exception e )
		{
			// No sound.
		}
	}


	public static void stopPlayer( Object player )
	{
		try
		{
			( ( Player )player ).stop();
		}
		catch ( Exception e )
		{
			// No sound.
		}
	}


	/**
	 * Record 1 is row 0. A store that does not exist gives no rows, an empty record a null row.
	 */
	public static byte[][] loadTable( String name )
	{
		final RecordStore store = RecordStore.open( name, true );

		try
		{
			final byte[][] rows = new byte[ store.getRecordCount() ][];

			for ( int i = 0; i < rows.length; ++i )
			{
				try
				{
					rows[ i ] = store.getRecord( i + 1 );
				}
				catch ( RecordNotFoundException e )
				{
					rows[ i ] = null;
				}
			}

			return rows;
		}
		finally
		{
			store.close();
		}
	}


	/**
	 * Writes row i as record i + 1.
	 */
	public static void saveTable( String name, byte[][] rows )
	{
		final RecordStore store = RecordStore.open( name, true );

		try
		{
			for ( int i = 0; i < rows.length; ++i )
			{
				if ( i < store.getRecordCount() )
				{
					store.setRecord( i + 1, rows[ i ], 0, rows[ i ].length );
				}
				else
				{
					store.addRecord( rows[ i ], 0, rows[ i ].length );
				}
			}
		}
		finally
		{
			store.close();
		}
	}


	/** A big-endian int at offset. */
	public static int readInt( byte[] row, int offset )
	{
		return ( row[ offset ] << 24 ) | ( ( row[ offset + 1 ] & 0xFF ) << 16 ) | ( ( row[ offset + 2 ] & 0xFF ) << 8 ) | ( row[ offset + 3 ] & 0xFF );
	}


	public static void putInt( int value, byte[] row, int offset )
	{
		row[ offset ] = ( byte )( value >> 24 );
		row[ offset + 1 ] = ( byte )( value >> 16 );
		row[ offset + 2 ] = ( byte )( value >> 8 );
		row[ offset + 3 ] = ( byte )value;
	}

}
