package app;

import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.ses.j2em.Emulator;

import unnamed.Font;
import unnamed.GameClock;
import unnamed.MenuScreen;

/**
 * The program's start, and the helpers the screens share: the font, the sound flags, the key
 * predicates, text loading and fixed-point maths (13-bit unless said otherwise).
 */
public final class App
{

	public static Font font;

	public static boolean soundOn = true;

	public static boolean musicPlaying;

	public static final Random rng = new Random();


	private App()
	{
	}


	/**
	 * Opens the window on the 176 x 208 display, shows the menu and runs the frame loop until the
	 * menu's Exit or the window is closed.
	 */
	public static void main( String[] args )
	{
		final Emulator emulator = Emulator.getInstance();

		final GameClock clock = new GameClock( emulator.getDisplay().getGraphics() );

		font = new Font( "/font.bin" );

		final Frame window = emulator.open( "Side-scrolling fighter", 3 );

		window.addKeyListener( new KeyAdapter()
		{
			private final Map<Integer, Integer> held = new HashMap<Integer, Integer>();

			@Override
			public void keyPressed( KeyEvent e )
			{
				final int key = keyFor( e );

				if ( key >= 0 )
				{
					held.put( e.getKeyCode(), key );
					clock.keyPressed( key );
				}
			}

			@Override
			public void keyReleased( KeyEvent e )
			{
				final Integer key = held.remove( e.getKeyCode() );

				if ( key != null )
				{
					clock.keyReleased( key );
				}
			}
		} );

		window.addWindowListener( new WindowAdapter()
		{
			@Override
			public void windowIconified( WindowEvent e )
			{
				clock.setActive( false );
			}

			@Override
			public void windowDeiconified( WindowEvent e )
			{
				clock.setActive( true );
			}

			@Override
			public void windowClosing( WindowEvent e )
			{
				clock.exit();
			}
		} );

		clock.setScreen( new MenuScreen() );
		clock.run();

		window.dispose();
		System.exit( 0 );
	}


	/**
	 * Desktop keys: arrows, Enter/Space/Ctrl/Z fire, X jump, P/Escape pause, and the keypad
	 * digits, '*' and '#' as typed.
	 */
	static int keyFor( KeyEvent e )
	{
		final char c = e.getKeyChar();

		if ( c >= '0' && c <= '9' )
		{
			return c - '0';
		}

		switch ( c )
		{
			case '*':
				return GameClock.KEY_STAR;

			case '#':
				return GameClock.KEY_POUND;

			default:
				break;
		}

		switch ( e.getKeyCode() )
		{
			case KeyEvent.VK_UP:
				return GameClock.UP;

			case KeyEvent.VK_DOWN:
				return GameClock.DOWN;

			case KeyEvent.VK_LEFT:
				return GameClock.LEFT;

			case KeyEvent.VK_RIGHT:
				return GameClock.RIGHT;

			case KeyEvent.VK_ENTER:
			case KeyEvent.VK_SPACE:
			case KeyEvent.VK_CONTROL:
			case KeyEvent.VK_Z:
				return GameClock.FIRE;

			case KeyEvent.VK_X:
				return GameClock.JUMP;

			case KeyEvent.VK_P:
			case KeyEvent.VK_ESCAPE:
				return GameClock.PAUSE;

			default:
				return -1;
		}
	}


	public static boolean upPressed()
	{
		return GameClock.instance.isKeyDown( GameClock.UP );
	}

	public static boolean downPressed()
	{
		return GameClock.instance.isKeyDown( GameClock.DOWN );
	}

	public static boolean leftPressed()
	{
		return GameClock.instance.isKeyDown( GameClock.LEFT );
	}

	public static boolean rightPressed()
	{
		return GameClock.instance.isKeyDown( GameClock.RIGHT );
	}

	public static boolean firePressed()
	{
		return GameClock.instance.isKeyDown( GameClock.FIRE );
	}

	public static boolean jumpPressed()
	{
		return GameClock.instance.isKeyDown( GameClock.JUMP );
	}

	public static boolean pausePressed()
	{
		return GameClock.instance.isKeyDown( GameClock.PAUSE );
	}


	/**
	 * One string per line of the resource, each byte one character. Where width is above 0, a
	 * line wider than width pixels in the font is wrapped at spaces.
	 *
	 * @param  unused  null at every call
	 */
	public static String[] loadText( String resource, Font font, int width, Object unused )
	{
		final List<String> lines = new ArrayList<String>();

		try ( InputStream in = App.class.getResourceAsStream( resource ) )
		{
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

			in.transferTo( bytes );

			final String text = new String( bytes.toByteArray(), StandardCharsets.ISO_8859_1 );

			for ( String line : text.split( "\r?\n", -1 ) )
			{
				wrap( line, font, width, lines );
			}

			// A final line break ends the last line rather than starting an empty one.
			if ( text.endsWith( "\n" ) )
			{
				lines.remove( lines.size() - 1 );
			}
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}

		return lines.toArray( new String[ lines.size() ] );
	}


	private static void wrap( String line, Font font, int width, List<String> lines )
	{
		while ( width > 0 && font.stringWidth( line ) > width )
		{
			// The longest run of words that fits; a single word wider than width stays whole.
			int cut = line.lastIndexOf( ' ' );

			while ( cut > 0 && font.stringWidth( line.substring( 0, cut ) ) > width )
			{
				cut = line.lastIndexOf( ' ', cut - 1 );
			}

			if ( cut <= 0 )
			{
				cut = line.indexOf( ' ', 1 );
			}

			if ( cut <= 0 )
			{
				break;
			}

			lines.add( line.substring( 0, cut ) );
			line = line.substring( cut + 1 );
		}

		lines.add( line );
	}


	/** 13-bit radians in (8192 is one radian), 1.0 = 16384 out. */
	public static int cosine( int angle )
	{
		return ( int )Math.round( Math.cos( angle / 8192.0 ) * 16384 );
	}

	public static int sine( int angle )
	{
		return ( int )Math.round( Math.sin( angle / 8192.0 ) * 16384 );
	}


	/** From a at t = 0 to b at t = 8192. */
	public static int interpolate( int a, int b, int t )
	{
		return a + ( int )( ( long )( b - a ) * t >> 13 );
	}


	public static int fixedDiv( int a, int b )
	{
		return ( int )( ( ( long )a << 13 ) / b );
	}


	public static int clamp( int value, int min, int max )
	{
		return value < min ? min : value > max ? max : value;
	}


	/** 0 to n - 1. */
	public static int random( int n )
	{
		return rng.nextInt( n );
	}

}
