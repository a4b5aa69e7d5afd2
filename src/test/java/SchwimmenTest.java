/*
 * Drives the Schwimmen MIDlet end to end inside MicroEmulator's Headless host. Each test starts a
 * fresh MIDlet in start, then sets hands, table, deck, flags and phase on the LCDUI event thread.
 * It then presses device keys and polls the canvas's public fields until the expected state
 * appears. Every write to game state goes through callSerially, so it runs in order with the
 * game's own key handling, while the test thread only reads and waits up to ten seconds per
 * condition.
 */
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/**
 * Starts Schwimmen in MicroEmulator's Headless host and plays it with the default device's keys.
 */
public class SchwimmenTest {
	/**
	 * Negative device key codes passed straight to keyPressed of the display.
	 */
	static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SOFT1 = -6;
	/**
	 * Rank indices 0 to 7 within a suit; card combines one of them with a suit index 0 to 3.
	 */
	static final int SEVEN = 0, EIGHT = 1, NINE = 2, TEN = 3, JACK = 4, QUEEN = 5, KING = 6, ACE = 7;

	Schwimmen midlet;
	SwimmenCanvas game;
	/**
	 * Read before start waits, so it holds the canvas status text right after Headless.main
	 * returns.
	 */
	String statusAtStart;

	/** Player 1 holds 27 in clubs that no table card improves; nobody can reach 31. */
	static final int[][] NO_THIRTY_ONE = {{card(1, SEVEN), card(2, EIGHT), card(3, NINE)},
			{card(0, TEN), card(0, JACK), card(0, SEVEN)}, {card(1, EIGHT), card(2, SEVEN), card(3, EIGHT)},
			{card(1, NINE), card(2, NINE), card(3, SEVEN)}, {card(1, TEN), card(2, JACK), card(3, QUEEN)}};
	/** The human holds three aces, player 3 holds 31. */
	static final int[][] HUMAN_THREE_ACES = {{card(0, ACE), card(1, ACE), card(2, ACE)},
			{card(0, KING), card(0, QUEEN), card(1, QUEEN)}, {card(2, TEN), card(2, JACK), card(2, QUEEN)},
			{card(3, ACE), card(3, KING), card(3, QUEEN)}, {card(0, EIGHT), card(0, NINE), card(0, TEN)}};

	@Before
	public void start() throws Exception {
		// Record stores are kept in memory, and the MIDlet is loaded through the system class
		// loader, so its class is the same Schwimmen the next line casts to.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Schwimmen"});
		midlet = (Schwimmen) MIDletBridge.getCurrentMIDlet();
		game = midlet.screen;
		statusAtStart = game.info;
		// Every test therefore begins with the first status text already set.
		waitFor(() -> game.info != null);
	}

	@After
	public void stop() {
		// Raises the canvas's exit flag after each test; the next start launches a new MIDlet in
		// any case.
		game.exitRequested = true;
	}

	static int card(int suit, int rank) {
		// Suits take blocks of eight, so card(2, NINE) is 2 * 8 + 2 = 18, and the 32 cards run
		// from 0 to 31.
		return suit * 8 + rank;
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls every 10 ms; the assertion fails the test once 10 s pass without the condition
		// turning true, and a condition already true returns without sleeping.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	void onEventThread(Runnable action) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// callSerially queues the action behind the events already waiting for the display; the
		// latch lets the test thread block until it has run.
		Display.getDisplay(midlet).callSerially(() -> { action.run(); done.countDown(); });
		// Fails instead of hanging if the action has not run within five seconds.
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	void keys(int... codes) throws Exception {
		for (int code : codes)
			MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
		// An empty event-thread task after the presses waits out the handling queued before it, so
		// callers can assert straight away.
		onEventThread(() -> {});
	}

	/** Lets the given phase begin at once, with the hands of players 0-3 and then the table where given. */
	void begin(int phase, int[]... cards) throws Exception {
		onEventThread(() -> {
			for (int i = 0; i < cards.length; i++) {
				// Index 0 to 3 replaces a player's hand and index 4 the table; cloning keeps
				// shared constants such as NO_THIRTY_ONE from being changed by the game's
				// exchanges, and passing fewer arrays keeps the rest as dealt.
				if (i < 4) game.hand[i] = cards[i].clone();
				else game.table = cards[i].clone();
			}
			game.phase = phase;
			game.endDelay = 0;
		});
	}

	@Test
	public void startShowsTheTitleThenTheTableWithFifteenDifferentCards() throws Exception {
		// Null because it was read before the wait in start finished.
		assertNull(statusAtStart);
		assertSame(game, Display.getDisplay(midlet).getCurrent());
		assertTrue(System.currentTimeMillis() >= game.timeDelay);
		assertNotNull(game.titleImg);
		assertNotNull(game.small.fontImage);
		assertNotNull(game.daumenDown[1]);
		Set<Integer> cards = new HashSet<Integer>();
		for (int[] hand : game.hand)
			for (int c : hand) cards.add(c);
		for (int c : game.table) cards.add(c);
		// Five sets of three cards give fifteen values only when no card was dealt twice.
		assertEquals(15, cards.size());
		int frames = game.frameCount;
		// A rising frameCount shows the canvas keeps repainting.
		waitFor(() -> game.frameCount > frames + 3);
	}

	@Test
	public void dealerKeepsTheHandOrExchangesItWithTheTable() throws Exception {
		int[] hand = game.hand[0].clone(), table = game.table.clone();
		assertEquals("Behalten", game.info);
		// FIRE on Behalten leaves the dealer's hand unchanged and moves on to phase 3.
		keys(FIRE);
		assertArrayEquals(hand, game.hand[0]);
		assertEquals(3, game.phase);

		// begin(0) returns to the dealer's choice with the current cards; RIGHT selects Neue
		// Karten, and FIRE swaps the whole hand with the table.
		begin(0);
		hand = game.hand[0].clone();
		table = game.table.clone();
		keys(RIGHT);
		waitFor(() -> "Neue Karten".equals(game.info));
		keys(FIRE);
		assertArrayEquals(table, game.hand[0]);
		assertArrayEquals(hand, game.table);
		assertEquals(3, game.phase);
	}

	@Test
	public void humanExchangesOneOrAllCardsKnocksAndPushes() throws Exception {
		begin(1);
		int[] hand = game.hand[0].clone(), table = game.table.clone();
		// RIGHT, FIRE enters phase 2 for a single exchange; two more RIGHT presses pick table card
		// 2, which trades places with hand card 1.
		keys(RIGHT, FIRE);
		assertEquals(2, game.phase);
		keys(RIGHT, RIGHT, FIRE);
		assertEquals(table[2], game.hand[0][1]);
		assertEquals(hand[1], game.table[2]);
		assertEquals(3, game.phase);

		begin(1);
		hand = game.hand[0].clone();
		table = game.table.clone();
		// UP, FIRE takes all three table cards at once.
		keys(UP, FIRE);
		assertArrayEquals(table, game.hand[0]);
		assertArrayEquals(hand, game.table);

		begin(1);
		keys(UP, RIGHT, RIGHT);
		// With knockOn1stRound false, FIRE on the knock option keeps phase 1 and records no
		// action; once the flag is set, the same key records action 1 and play moves on.
		waitFor(() -> "nicht erlaubt".equals(game.info));
		keys(FIRE);
		assertEquals(1, game.phase);
		assertEquals(0, game.playerAction[0]);
		onEventThread(() -> game.knockOn1stRound = true);
		keys(FIRE);
		assertEquals(1, game.playerAction[0]);
		assertEquals(3, game.phase);

		begin(1);
		// Action 2 is a push, and it marks the human's turn as done.
		keys(UP, RIGHT, FIRE);
		assertEquals(2, game.playerAction[0]);
		assertTrue(game.turnDone[0]);
	}

	@Test
	public void computersPlayByThemselvesAndAKnockEndsTheRoundWhenPlayComesBack() throws Exception {
		// Knocking in the first round is allowed, so player 1 knocks with 27 in clubs; the other
		// computers then move and play returns to the human in phase 1.
		onEventThread(() -> game.knockOn1stRound = true);
		begin(3, NO_THIRTY_ONE);
		waitFor(() -> game.phase == 1);
		assertEquals(1, game.playerAction[1]);
		assertTrue(game.turnDone[1] && game.turnDone[2] && game.turnDone[3]);
		keys(UP, RIGHT, FIRE);
		waitFor(() -> game.phase == 10);
		assertEquals("Ende: Geklopft", game.info);
		int losers = 0;
		for (int i = 0; i < 4; i++) {
			// Each loser of the knock round drops from 3 lives to 2 and everyone else keeps 3; the
			// knocker, player 1, must not be among the losers.
			assertEquals(game.lostLife[i] == 1 ? 2 : 3, game.lifes[i]);
			losers += game.lostLife[i];
		}
		assertTrue(losers > 0 && game.lostLife[1] == 0);

		keys(FIRE);
		// FIRE on the end screen starts the next round with player 1 to move.
		waitFor(() -> game.phase != 10);
		assertEquals(1, game.curPlayer);
	}

	@Test
	public void whenAllPushThreeNewTableCardsCome() throws Exception {
		onEventThread(() -> {
			// Every player is already marked as pushing, and deck slots 15 to 17 follow the
			// fifteen dealt cards, so player 1's push brings exactly those three to the table.
			for (int i = 0; i < 4; i++) game.playerAction[i] = 2;
			game.deck[15] = card(1, JACK);
			game.deck[16] = card(2, QUEEN);
			game.deck[17] = card(3, KING);
		});
		begin(3, NO_THIRTY_ONE);
		waitFor(() -> game.phase == 4);
		assertEquals("Alle schieben", game.info);
		assertArrayEquals(new int[] {card(1, JACK), card(2, QUEEN), card(3, KING)}, game.table);
		// Only player 1's push survives the redraw; the other actions are cleared.
		assertArrayEquals(new int[] {0, 2, 0, 0}, game.playerAction);
		// After five such redraws the deck is spent, and the table cards pushed away come back.
		onEventThread(() -> {
			for (int i = 0; i < 4; i++) game.playerAction[i] = 2;
			// From slot 30 fewer than three of the 32 cards remain (30 + 3 = 33), so no redraw
			// happens and the table keeps the cards it held.
			game.deckPtr = 30;
		});
		begin(3, NO_THIRTY_ONE);
		waitFor(() -> game.phase == 4);
		assertArrayEquals(NO_THIRTY_ONE[4], game.table);
	}

	@Test
	public void handsScoreTheirBestSuitThirtyAndAHalfForThreeOfARankAndThirtyThreeForThreeAces() throws Exception {
		// Player 3 holds 31: the round ends at once. Player 1's clubs count 21 (all three cards would
		// count 31), below the 30 of player 2 and the three sevens of player 0.
		begin(3, new int[] {card(0, SEVEN), card(1, SEVEN), card(2, SEVEN)},
				new int[] {card(0, KING), card(0, ACE), card(1, QUEEN)},
				new int[] {card(3, TEN), card(3, JACK), card(3, QUEEN)},
				new int[] {card(2, ACE), card(2, KING), card(2, QUEEN)},
				new int[] {card(0, EIGHT), card(0, NINE), card(0, TEN)});
		waitFor(() -> game.phase == 10);
		assertEquals("Ende: 31 Augen", game.info);
		// lostLife marks this round's loser, and lifes already has that life taken.
		assertArrayEquals(new int[] {0, 1, 0, 0}, game.lostLife);
		assertArrayEquals(new int[] {3, 2, 3, 3}, game.lifes);

		// Three aces beat 31, and every other player loses a life.
		begin(3, HUMAN_THREE_ACES);
		// The lives left by the first round carry over: player 1 falls from 2 to 1 and players 2
		// and 3 from 3 to 2.
		waitFor(() -> game.phase == 10);
		assertEquals("Ende: Drei Asse!", game.info);
		assertArrayEquals(new int[] {0, 1, 1, 1}, game.lostLife);
		assertArrayEquals(new int[] {3, 1, 2, 2}, game.lifes);
	}

	@Test
	public void computerTakesTheTableOrTheBestExchangeElseKnocksAboveTwentyFiveElsePushes() throws Exception {
		int[] spades = {card(3, SEVEN), card(3, EIGHT), card(3, NINE)};
		int[] low = {card(0, SEVEN), card(1, EIGHT), card(2, NINE)};
		// The whole table (30) beats the best single exchange (18 in hearts).
		int[] table = {card(1, TEN), card(1, JACK), card(1, QUEEN)};
		begin(3, spades, low, new int[] {card(0, EIGHT), card(2, SEVEN), card(0, TEN)},
				new int[] {card(2, EIGHT), card(0, NINE), card(2, TEN)}, table);
		waitFor(() -> game.phase == 4);
		// Player 1's old low cards become the table.
		assertArrayEquals(table, game.hand[1]);
		assertArrayEquals(low, game.table);

		// The best exchange: three tens (30,5) beat the 30 in hearts that the jack would make.
		begin(3, spades, new int[] {card(0, TEN), card(1, TEN), card(1, QUEEN)},
				new int[] {card(0, EIGHT), card(2, EIGHT), card(2, ACE)},
				new int[] {card(0, SEVEN), card(0, NINE), card(2, TEN)},
				new int[] {card(3, TEN), card(1, JACK), card(2, SEVEN)});
		waitFor(() -> game.phase == 4);
		// The table ten replaces the queen of hearts in hand slot 2, and the queen takes the ten's
		// table slot, giving three tens: 30.5 beats jack, queen and ten of hearts at 10 + 10 + 10
		// = 30.
		assertArrayEquals(new int[] {card(0, TEN), card(1, TEN), card(3, TEN)}, game.hand[1]);
		assertArrayEquals(new int[] {card(1, QUEEN), card(1, JACK), card(2, SEVEN)}, game.table);

		// No table card improves these clubs: 27 pushes while knocking is not allowed, 25 pushes
		// where it is, 27 knocks.
		int[] useless = {card(1, EIGHT), card(2, NINE), card(3, TEN)};
		int[] player3 = {card(2, EIGHT), card(1, JACK), card(2, TEN)};
		// 10 + 10 + 7 = 27 in clubs; the other hands also hold no clubs that matter.
		int[] clubs27 = {card(0, TEN), card(0, JACK), card(0, SEVEN)};
		begin(3, spades, clubs27, new int[] {card(0, EIGHT), card(2, SEVEN), card(1, NINE)}, player3, useless);
		waitFor(() -> game.phase == 4);
		assertEquals(2, game.playerAction[1]);
		onEventThread(() -> game.knockOn1stRound = true);
		// 10 + 8 + 7 = 25 in clubs; the jack of clubs moves to player 2 so that no card is dealt
		// twice.
		begin(3, spades, new int[] {card(0, TEN), card(0, EIGHT), card(0, SEVEN)},
				new int[] {card(0, JACK), card(2, SEVEN), card(1, NINE)}, player3, useless);
		waitFor(() -> game.phase == 4);
		assertEquals(2, game.playerAction[1]);
		begin(3, spades, clubs27, new int[] {card(0, EIGHT), card(2, SEVEN), card(1, NINE)}, player3, useless);
		waitFor(() -> game.phase == 4);
		// With knocking now allowed, the same 27 leads to action 1.
		assertEquals(1, game.playerAction[1]);
	}

	@Test
	public void theResultScreenCountsThePlaceOnceAndFireStartsANewGame() throws Exception {
		// The human's three aces take the last life of the other three: first place.
		onEventThread(() -> game.lifes[1] = game.lifes[2] = game.lifes[3] = 0);
		begin(3, HUMAN_THREE_ACES);
		waitFor(() -> game.phase == 10);
		keys(FIRE);
		waitFor(() -> game.roundOver);
		int frames = game.frameCount;
		// Several more frames are drawn before wins is checked, so painting the result screen
		// again must not add the place a second time.
		waitFor(() -> game.frameCount > frames + 3);
		assertArrayEquals(new int[] {1, 0, 0, 0}, game.wins);

		keys(FIRE);
		assertFalse(game.roundOver);
		// FIRE on the result screen starts a new game with every player back at 3 lives.
		assertArrayEquals(new int[] {3, 3, 3, 3}, game.lifes);

		// The human loses his last life to a 31: fourth place.
		onEventThread(() -> game.lifes[0] = 0);
		begin(3, new int[] {card(0, SEVEN), card(1, EIGHT), card(2, NINE)},
				new int[] {card(0, KING), card(0, QUEEN), card(1, QUEEN)},
				new int[] {card(3, TEN), card(3, JACK), card(3, QUEEN)},
				new int[] {card(2, ACE), card(2, KING), card(2, QUEEN)},
				new int[] {card(0, EIGHT), card(0, NINE), card(0, TEN)});
		waitFor(() -> game.phase == 10);
		keys(FIRE);
		waitFor(() -> game.roundOver);
		// wins[3] counts the fourth place, and wins[0] keeps the earlier first place.
		assertArrayEquals(new int[] {1, 0, 0, 1}, game.wins);
	}

	@Test
	public void menuOpensThePagesScrollsStartsANewGameAndEnds() throws Exception {
		keys(SOFT1);
		assertTrue(game.menuOpen);
		keys(SOFT1);
		assertFalse(game.menuOpen);

		keys(SOFT1, DOWN, FIRE);
		assertEquals(1, game.infoPage);
		keys(DOWN, DOWN);
		// Two DOWN presses give -8 line heights, so one press scrolls four lines; three UP presses
		// would reach +4, but the offset stops at 0.
		assertEquals(-8 * BitmapFont.getLineHeight(), game.scrollDelay);
		keys(UP, UP, UP);
		assertEquals(0, game.scrollDelay);
		keys(FIRE);
		assertEquals(0, game.infoPage);

		// The info page fits the screen: down does not scroll it.
		keys(SOFT1, DOWN, DOWN, FIRE);
		assertEquals(2, game.infoPage);
		// DOWN is pressed only once canScroll has been set.
		waitFor(() -> game.canScroll);
		keys(DOWN);
		assertEquals(0, game.scrollDelay);
		keys(FIRE);
		assertEquals(0, game.infoPage);

		onEventThread(() -> game.lifes[0] = game.lifes[2] = 1);
		int player = game.curPlayer;
		// Going up from the first menu entry wraps to the bottom; the new game resets every life
		// to 3 and passes the first move to the next player.
		keys(SOFT1, UP, UP, FIRE);
		assertFalse(game.menuOpen);
		assertArrayEquals(new int[] {3, 3, 3, 3}, game.lifes);
		assertEquals(player + 1, game.curPlayer);

		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		// Keys go straight to the display here: the exit entry ends the MIDlet, so the test waits
		// for the bridge to report another current MIDlet and for tickThread to stop within a
		// second.
		display.keyPressed(SOFT1);
		display.keyPressed(UP);
		display.keyPressed(FIRE);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		midlet.tickThread.join(1000);
		assertFalse(midlet.tickThread.isAlive());
	}

	@Test
	public void optionsChangeAndWrapAndANewStartReadsThemAndTheWinsBack() throws Exception {
		onEventThread(() -> {
			game.wins[0] = 200;
			game.wins[1] = 300;
			// These counts must come back in a newly constructed Schwimmen.
			game.wins[3] = 40000;
		});
		keys(SOFT1, UP, UP, UP, FIRE);
		assertTrue(game.optionsOpen);
		assertFalse(game.knockIsPush || game.knockOn1stRound);
		// DOWN, FIRE toggles each of the two knock flags; three presses on the lives option leave
		// it at 1.
		keys(DOWN, FIRE, DOWN, FIRE, DOWN, FIRE, FIRE, FIRE);
		assertTrue(game.knockIsPush && game.knockOn1stRound);
		assertEquals(1, game.startLifes);
		// The entry below the options returns to the menu.
		keys(DOWN, FIRE);
		assertTrue(game.menuOpen);

		Schwimmen again = new Schwimmen();
		// The second instance is built without startApp, yet it already holds the saved options
		// and wins, and every life starts at the new value of 1.
		again.screen.exitRequested = true;
		assertTrue(again.screen.knockIsPush && again.screen.knockOn1stRound);
		assertEquals(1, again.screen.startLifes);
		assertArrayEquals(new int[] {1, 1, 1, 1}, again.screen.lifes);
		assertArrayEquals(new int[] {200, 300, 0, 40000}, again.screen.wins);
	}

	@Test
	public void pauseStopsTheRepaintsAndStartBringsThemBack() throws Exception {
		MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
		access.pauseApp();
		// Repaints already under way get 150 ms to finish, then no new frame may appear for 400
		// ms.
		Thread.sleep(150);
		int frames = game.frameCount;
		Thread.sleep(400);
		assertEquals(frames, game.frameCount);
		access.startApp();
		// startApp restarts the repaints.
		waitFor(() -> game.frameCount > frames + 3);
	}
}
