package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.LevelScreenTest.press;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.media.BasePlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import app.App;

/**
 * The menu jobs, through MenuScreen as GameClock drives it, in one run of the program: the intro
 * once, then each item from where the previous test left the cursor.
 */
@TestMethodOrder( MethodOrderer.OrderAnnotation.class )
class MenuScreenTest
{
	@TempDir
	static Path stores;

	@BeforeAll
	static void start()
	{
		LevelScreenTest.startMenu( stores );
	}

	/** The single record of a store file: int version, long time, int count, then length and bytes. */
	static byte[] storedRecord( String name ) throws IOException
	{
		try ( DataInputStream in = new DataInputStream( new FileInputStream( stores.resolve( name + ".rs" ).toFile() ) ) )
		{
			in.readInt();
			in.readLong();
			in.readInt();
			final byte[] record = new byte[ in.readInt() ];
			in.readFully( record );
			return record;
		}
	}

	@Test
	@Order( 1 )
	void introPlaysIntoTheMainMenu()
	{
		// start ran the intro for at most 20 s
		assertEquals( 6, MenuScreen.nextState );

		// rule: the discs behind the menu are centred on the screen, moved by their offsets and the
		// rise; the innermost (36 px across, light) stands inside the next (72 px, dark)
		final Object menu = LevelScreenTest.screen();
		final int x = 88 + LevelScreenTest.<int[]>field( menu, "offsetX" )[ 0 ];
		final int y = 104 + LevelScreenTest.<int[]>field( menu, "offsetY" )[ 0 ] + LevelScreenTest.<Integer>field( menu, "yShift" );
		for ( int dy : new int[] { -20, -16, 16, 20 } )
		{
			assertEquals( Math.abs( dy ) < 18 ? 0x4982C2 : 0x1B3577, LevelScreenTest.display.getImage().getRGB( x, y + dy ) & 0xFFFFFF, "at dy " + dy );
		}
	}

	@Test
	@Order( 2 )
	void downSkipsContinueToBestScoresWhichSeedsTheTable()
	{
		press( GameClock.DOWN );
		press( GameClock.FIRE );
		assertEquals( 10, MenuScreen.nextState );

		final byte[][] rows = GameClock.loadTable( "neng_highscore" );
		assertEquals( 10, rows.length );
		assertEquals( 10000, GameClock.readInt( rows[ 0 ], 3 ) );
		assertEquals( 1000, GameClock.readInt( rows[ 9 ], 3 ) );
		assertTrue( stores.resolve( "neng_highscore.rs" ).toFile().length() > 70 );

		press( GameClock.FIRE );
		assertEquals( 6, MenuScreen.nextState );
	}

	@Test
	@Order( 3 )
	void helpShowsTwoPagesThenReturns()
	{
		// Play wraps up to Exit, then Credits, then Help
		press( GameClock.UP );
		press( GameClock.UP );
		press( GameClock.UP );
		press( GameClock.FIRE );
		assertEquals( 8, MenuScreen.nextState );
		press( GameClock.FIRE );
		assertEquals( 8, MenuScreen.nextState );
		press( GameClock.FIRE );
		assertEquals( 6, MenuScreen.nextState );
	}

	@Test
	@Order( 4 )
	void creditsShowOnePageThenReturn()
	{
		press( GameClock.DOWN );
		press( GameClock.FIRE );
		assertEquals( 9, MenuScreen.nextState );
		press( GameClock.FIRE );
		assertEquals( 6, MenuScreen.nextState );
	}

	@Test
	@Order( 5 )
	void soundTogglesTheMusicAndIsStored() throws Exception
	{
		final Field music = MenuScreen.class.getDeclaredField( "bgMusic" );
		music.setAccessible( true );
		final List<String> events = new ArrayList<String>();
		( ( BasePlayer )music.get( null ) ).addPlayerListener( ( player, event, data ) -> events.add( event ) );

		press( GameClock.UP );
		press( GameClock.UP );
		press( GameClock.FIRE );
		assertFalse( App.soundOn );
		assertEquals( List.of( "stopped" ), events );
		assertArrayEquals( new byte[] { 0 }, storedRecord( "neng_sound_opt" ) );
		press( GameClock.FIRE );
		assertTrue( App.soundOn );
		assertEquals( List.of( "stopped", "started" ), events );
		assertArrayEquals( new byte[] { 1 }, storedRecord( "neng_sound_opt" ) );
	}

	@Test
	@Order( 6 )
	void exitEndsTheFrameLoop()
	{
		press( GameClock.DOWN );
		press( GameClock.DOWN );
		press( GameClock.DOWN );
		press( GameClock.FIRE );
		assertTimeoutPreemptively( Duration.ofSeconds( 2 ), LevelScreenTest.clock::run );
	}
}
