package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.sound.midi.Sequencer;

import javax.mobile.ui.Bitmap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import app.App;

/**
 * The level jobs, through LevelScreen and MenuScreen as GameClock drives them, in one run of the
 * program: stage 1 round 1 from Play, hidden and shown, with sound off and on, round 2 by the
 * cheat, then a fresh round 1 played to game over. Each test goes on from where the previous one
 * left the game. Every level load takes 5 s.
 */
@TestMethodOrder( MethodOrderer.OrderAnnotation.class )
class LevelScreenTest
{
	@TempDir
	static Path stores;

	static GameClock clock;

	/** What the clock draws into: the screen. */
	static Bitmap display;

	@BeforeAll
	static void start()
	{
		startMenu( stores );
	}

	/** Starts the program with its record stores in folder and runs the intro into the main menu. */
	static void startMenu( Path folder )
	{
		System.setProperty( "j2em.storage", folder.toString() );
		display = Bitmap.create( 176, 208 );
		clock = new GameClock( display.getGraphics() );
		App.font = new Font( "/font.bin" );
		clock.setScreen( new MenuScreen() );
		// splash 3 s, logo, fade, discs, two title blinks a second apart, the bar sliding in
		runUntil( () -> MenuScreen.nextState == 6, 20000 );
	}

	/** Frames at the loop's pace until done holds, at most ms long, then one more. */
	static void runUntil( BooleanSupplier done, long ms )
	{
		final long end = System.currentTimeMillis() + ms;
		while ( !done.getAsBoolean() && System.currentTimeMillis() < end )
		{
			frame();
		}
		frame();
	}

	static void frame()
	{
		clock.frame();
		try
		{
			Thread.sleep( 45 );
		}
		catch ( InterruptedException e )
		{
			throw new AssertionError( e );
		}
	}

	static void press( int key )
	{
		clock.keyPressed( key );
		clock.frame();
		clock.keyReleased( key );
		clock.frame();
	}

	/** 8 9 8 9 * # * #, then the key that picks the cheat. */
	static void cheat( int key )
	{
		for ( int k : new int[] { 8, 9, 8, 9, GameClock.KEY_STAR, GameClock.KEY_POUND, GameClock.KEY_STAR, GameClock.KEY_POUND, key } )
		{
			press( k );
		}
	}

	/** A private field of owner (a class for a static field). */
	@SuppressWarnings( "unchecked" )
	static <T> T field( Object owner, String name )
	{
		try
		{
			final Field f = ( owner instanceof Class ? ( Class<?> )owner : owner.getClass() ).getDeclaredField( name );
			f.setAccessible( true );
			return ( T )f.get( owner instanceof Class ? null : owner );
		}
		catch ( ReflectiveOperationException e )
		{
			throw new AssertionError( e );
		}
	}

	static Object screen()
	{
		return field( clock, "screen" );
	}

	static boolean flag( String name )
	{
		return LevelScreenTest.<Boolean>field( screen(), name );
	}

	static LevelView view()
	{
		return field( LevelScreen.class, "levelView" );
	}

	static Sprite player()
	{
		return LevelScreenTest.<Sprite[]>field( screen(), "playerSprites" )[ 0 ];
	}

	/** Whether the level music's sequencer is playing. */
	static boolean musicPlays()
	{
		return LevelScreenTest.<Sequencer>field( field( screen(), "musicPlayer" ), "sequencer" ).isRunning();
	}

	/** Ends the idle hop (a key press resets the idle time) and waits for the player to stand. */
	static void standStill()
	{
		press( 0 );
		runUntil( () -> LevelScreenTest.<Byte>field( screen(), "playerState" ) == 0, 3000 );
	}

	@Test
	@Order( 1 )
	void playLoadsStage1Round1SavesItAndScrollsToTheFirstWave()
	{
		// Play loads 1-1 and saves it; holding RIGHT scrolls the map; the wave starts at its column
		press( GameClock.FIRE );
		assertEquals( 1, LevelScreen.stage );
		assertEquals( 1, LevelScreen.round );
		// stage, round, health 8192, score 0, lives 5, twelve unlock flags
		assertArrayEquals( new byte[] { 1, 1, 0, 0, 32, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			GameClock.loadTable( "neng_save" )[ 0 ] );

		final int start = view().position;
		clock.keyPressed( GameClock.RIGHT );
		runUntil( () -> view().position > start, 3000 );
		assertTrue( view().position > start );
		assertTrue( player().posX <= 88 );

		// 1_1.txt: the first wave is at column 20
		runUntil( () -> flag( "waveActive" ), 5000 );
		clock.keyReleased( GameClock.RIGHT );
		assertTrue( flag( "waveActive" ) );
		assertEquals( 20, view().position );
	}

	@Test
	@Order( 2 )
	void hidingTheWindowSuspendsTheLevelAndItsMusicUntilItIsShown()
	{
		// App hands the window hidden and shown to GameClock.setActive; hidden, the level and its music stop; shown, both go on
		assertTrue( musicPlays() );
		clock.setActive( false );
		final int timeBonus = field( screen(), "timeBonus" );
		runUntil( () -> false, 500 );
		assertTrue( clock.suspended );
		assertEquals( timeBonus, LevelScreenTest.<Integer>field( screen(), "timeBonus" ) );
		assertFalse( musicPlays() );

		clock.setActive( true );
		frame();
		assertTrue( LevelScreenTest.<Integer>field( screen(), "timeBonus" ) < timeBonus );
		assertTrue( musicPlays() );
	}

	@Test
	@Order( 3 )
	void theLevelMusicFollowsTheSoundSetting()
	{
		// The menu's Sound item, set off during a pause, keeps the level silent after Continue; set on, the music plays again
		for ( boolean on : new boolean[] { false, true } )
		{
			press( GameClock.PAUSE );
			press( GameClock.DOWN );
			press( GameClock.DOWN );
			press( GameClock.FIRE );
			assertEquals( on, App.soundOn );
			press( GameClock.UP );
			press( GameClock.UP );
			press( GameClock.FIRE );
			assertTrue( screen() instanceof LevelScreen );
			runUntil( () -> false, 300 );
			assertEquals( on, musicPlays() );
		}
	}

	@Test
	@Order( 4 )
	void defeatingAHansScores100()
	{
		// rule: hits wear an enemy down and its defeat scores its type's points (Hans: 100)
		final Sprite hans = LevelScreenTest.<Sprite[]>field( screen(), "enemySprites" )[ 0 ];
		final long end = System.currentTimeMillis() + 10000;
		while ( LevelScreen.score == 0 && System.currentTimeMillis() < end )
		{
			press( hans.posX < player().posX ? GameClock.LEFT : GameClock.RIGHT );
			press( GameClock.FIRE );
		}
		assertEquals( 100, LevelScreen.score );
	}

	@Test
	@Order( 5 )
	void aKickedCrateDropsAPickupThatTakesEffect()
	{
		// rule: the heavy kick breaks a crate, which drops a pickup: 1000 points, a life or a quarter of health
		final Sprite crate = LevelScreenTest.<Sprite[]>field( screen(), "items" )[ 0 ];
		assertEquals( 1, crate.frame );
		// the wave ends a while after the Hans falls, and that sets the player hopping
		runUntil( () -> !flag( "waveActive" ), 5000 );
		standStill();
		while ( Math.abs( player().baseY - crate.baseY ) > 3 )
		{
			press( player().baseY > crate.baseY ? GameClock.UP : GameClock.DOWN );
		}
		// facing the crate, within the kick's reach
		for ( int i = 0; i < 30 && ( i == 0 || crate.posX - player().posX > 40 ); i++ )
		{
			press( GameClock.RIGHT );
		}
		assertTrue( player().posX < crate.posX );

		final long end = System.currentTimeMillis() + 10000;
		while ( crate.frame == 1 && System.currentTimeMillis() < end )
		{
			press( GameClock.FIRE );
			frame();
		}
		// the pickup takes the crate's item slot
		final Sprite pickup = crate;
		assertTrue( pickup.state != 0 && pickup.frame >= 3 && pickup.frame <= 5, "pickup kind " + pickup.frame );

		final int kind = pickup.frame;
		final int score = LevelScreen.score;
		final int lives = LevelScreen.lives;
		LevelScreen.health = 4096;
		for ( int i = 0; i < 30 && pickup.state != 0; i++ )
		{
			press( GameClock.RIGHT );
		}
		assertEquals( 0, pickup.state );
		assertEquals( kind == 3 ? score + 1000 : score, LevelScreen.score );
		assertEquals( kind == 4 ? lives + 1 : lives, LevelScreen.lives );
		assertEquals( kind == 5 ? 4096 + 2048 : 4096, LevelScreen.health );
	}

	@Test
	@Order( 6 )
	void theCheatWithJumpFinishesTheRoundAndWithFireGivesFiveLives()
	{
		// The cheat then JUMP ends the round (outro, results, bonus, round 2); then FIRE sets lives to 5
		standStill();
		cheat( GameClock.JUMP );
		assertTrue( view().finished );

		runUntil( () -> flag( "resultsShown" ), 15000 );
		assertTrue( flag( "resultsShown" ) );
		final int bonus = LevelScreenTest.<Integer>field( screen(), "timeBonus" ) / 2 + LevelScreen.health / 4;
		final int score = LevelScreen.score;
		press( GameClock.FIRE );
		assertEquals( score + bonus, LevelScreen.score );
		assertEquals( 1, LevelScreen.stage );
		assertEquals( 2, LevelScreen.round );

		LevelScreen.lives = 2;
		cheat( GameClock.FIRE );
		assertEquals( 5, LevelScreen.lives );
	}

	@Test
	@Order( 7 )
	void pauseGoesToTheMenuWhereContinueResumesAndPlayStartsOver()
	{
		// PAUSE shows the menu on Continue; Continue resumes the same level; Play starts 1-1 afresh
		final Object level = screen();
		final LevelView view = view();
		final int position = view.position;
		press( GameClock.PAUSE );
		assertTrue( screen() instanceof MenuScreen );
		assertEquals( 6, MenuScreen.nextState );

		final long start = System.currentTimeMillis();
		press( GameClock.FIRE );
		assertTrue( System.currentTimeMillis() - start < 2000, "resumed without a level load" );
		assertSame( level, screen() );
		assertSame( view, view() );
		assertEquals( position, view.position );
		assertEquals( 2, LevelScreen.round );

		press( GameClock.PAUSE );
		press( GameClock.UP );
		press( GameClock.FIRE );
		assertNotSame( level, screen() );
		assertEquals( 1, LevelScreen.stage );
		assertEquals( 1, LevelScreen.round );
		assertEquals( 5, LevelScreen.lives );
		assertEquals( 0, LevelScreen.score );
	}

	@Test
	@Order( 8 )
	void losingTheLastLifeShowsGameOverThenTheBestScores()
	{
		// With one life left, a hit at no health is game over; a score of 0 goes straight to the best scores
		LevelScreen.lives = 1;
		LevelScreen.health = 1;
		clock.keyPressed( GameClock.RIGHT );
		runUntil( () -> flag( "waveActive" ), 10000 );
		clock.keyReleased( GameClock.RIGHT );

		// a key now and then keeps the player standing (no idle hop) so that the Hans lands a hit
		final long end = System.currentTimeMillis() + 20000;
		while ( !flag( "gameOver" ) && System.currentTimeMillis() < end )
		{
			press( 0 );
			runUntil( () -> flag( "gameOver" ), 1000 );
		}
		assertTrue( flag( "gameOver" ) );
		assertEquals( 0, LevelScreen.lives );

		runUntil( () -> MenuScreen.nextState == 10, 5000 );
		assertTrue( screen() instanceof MenuScreen );
		assertEquals( 10, MenuScreen.nextState );
	}

	@Test
	@Order( 9 )
	void waveNumbersAreSplitByAnyNonDigit() throws IOException
	{
		// rule: wave files are read as unsigned decimal numbers between any other bytes
		final DataInputStream in = new DataInputStream( new ByteArrayInputStream( "3\r\n20 1;x0,-7\n".getBytes( StandardCharsets.ISO_8859_1 ) ) );
		assertEquals( 3, LevelScreen.readInt( in ) );
		assertEquals( 20, LevelScreen.readInt( in ) );
		assertEquals( 1, LevelScreen.readInt( in ) );
		assertEquals( 0, LevelScreen.readInt( in ) );
		assertEquals( 7, LevelScreen.readInt( in ) );
	}
}
