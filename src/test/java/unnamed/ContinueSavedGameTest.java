package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.LevelScreenTest.flag;
import static unnamed.LevelScreenTest.press;
import static unnamed.LevelScreenTest.screen;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Continue after a restart, in its own run of the program: the save is written before the menu
 * starts, as a game left at stage 3 round 4 leaves it. Drives the game with LevelScreenTest's
 * helpers and clock.
 */
@TestMethodOrder( MethodOrderer.OrderAnnotation.class )
class ContinueSavedGameTest
{
	@TempDir
	static Path stores;

	/** stage 3, round 4, health 4096, score 5000, 3 lives, every car part unlocked */
	static final byte[] SAVE = { 3, 4, 0, 0, 16, 0, 0, 0, 19, -120, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

	@BeforeAll
	static void start()
	{
		System.setProperty( "j2em.storage", stores.toString() );
		GameClock.saveTable( "neng_save", new byte[][] { SAVE } );
		LevelScreenTest.startMenu( stores );
	}

	/** Frames as fast as they go: the race and the credits count ticks, not milliseconds. */
	static void runFastUntil( BooleanSupplier done, long ms )
	{
		final long end = System.currentTimeMillis() + ms;
		while ( !done.getAsBoolean() && System.currentTimeMillis() < end )
		{
			LevelScreenTest.clock.frame();
		}
		LevelScreenTest.clock.frame();
	}

	@Test
	@Order( 1 )
	void continueLoadsTheSavedLevel()
	{
		// The menu opens on Continue, which loads the saved stage 3 round 4 with its health, score, lives and car
		press( GameClock.FIRE );
		assertEquals( 3, LevelScreen.stage );
		assertEquals( 4, LevelScreen.round );
		assertEquals( 4096, LevelScreen.health );
		assertEquals( 5000, LevelScreen.score );
		assertEquals( 3, LevelScreen.lives );
		assertArrayEquals( new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 }, LevelScreen.unlocks );
		assertTrue( LevelScreenTest.<Boolean>field( screen(), "bonusStage" ) );
	}

	@Test
	@Order( 2 )
	void finishingTheLastLevelRollsTheCreditsThenStoresTheName()
	{
		// The last race ends in the credits (score + 10000 shown on line 6), name entry and the best scores
		runFastUntil( () -> flag( "resultsShown" ), 15000 );
		assertTrue( flag( "resultsShown" ) );
		final int score = LevelScreen.score + LevelScreenTest.<Integer>field( screen(), "timeBonus" ) / 2 + LevelScreen.health / 4;
		press( GameClock.FIRE );
		assertEquals( score + 10000, LevelScreen.score );
		assertEquals( String.valueOf( score + 10000 ), LevelScreenTest.<String[]>field( LevelScreen.class, "creditTexts" )[ 6 ] );

		runFastUntil( () -> MenuScreen.nextState == 11, 10000 );
		assertEquals( 11, MenuScreen.nextState );
		press( GameClock.FIRE );
		press( GameClock.FIRE );
		press( GameClock.FIRE );
		assertEquals( 10, MenuScreen.nextState );
		final byte[] best = GameClock.loadTable( "neng_highscore" )[ 0 ];
		assertEquals( "AAA", new String( best, 0, 3 ) );
		assertEquals( score + 10000, GameClock.readInt( best, 3 ) );
	}
}
