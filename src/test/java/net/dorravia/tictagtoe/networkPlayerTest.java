/*
 * JUnit tests, run under Robolectric, that check networkPlayer against an in-memory CstccServer
 * whose users and games tables the tests read and edit directly. Each test gets a fresh server
 * with Sam registered as user 1, so ids, game numbers and table sizes below are exact. Players are
 * built in order, Alex first, because each constructor asks the server who is free.
 */
package net.dorravia.tictagtoe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cstcc.CstccServer;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class networkPlayerTest {
	/**
	 * Matches the boardData "999999999" with which the server starts every game, one entry per
	 * cell.
	 */
	static final int[] EMPTY = {9, 9, 9, 9, 9, 9, 9, 9, 9};
	CstccServer server;
	networkPlayer alex;
	networkPlayer sam;

	// A fresh server with one free player, Sam, registered through add-user.php.
	@Before
	public void start() throws IOException {
		server = new CstccServer();
		// Must be set before any networkPlayer is built, since the server listens on a new free
		// port for each test.
		networkPlayer.serverUrl = server.url();
		// With an empty users table Sam gets userID "1" and userGameID "0".
		new URL(server.url() + "add-user.php?userName=Sam&userGroup=4").openStream().close();
	}

	@After
	public void stop() {
		server.stop();
	}

	void join() {
		alex = new networkPlayer();
		sam = new networkPlayer("Sam", 0);
	}

	String userGame(networkPlayer player) {
		// The server keys its tables by id strings, so int ids are turned into text before lookup.
		return server.users.get(String.valueOf(player.getLocalId())).get("userGameID");
	}

	Map<String, String> game(int gameId) {
		return server.games.get(String.valueOf(gameId));
	}

	@Test
	public void defaultPlayerRegistersAndOpensAGameWithTheFreePlayer() {
		alex = new networkPlayer();
		assertEquals("Alex", server.users.get("2").get("userName"));
		// Sam took id 1 in start(), so Alex, registered second, gets id 2.
		assertEquals(2, alex.getLocalId());
		assertEquals("Sam", alex.getRemotePlayer());
		assertEquals(1, alex.getRemoteId());
		assertEquals(String.valueOf(alex.getGameId()), server.users.get("1").get("userGameID"));
		assertEquals(String.valueOf(alex.getGameId()), userGame(alex));
		assertEquals("999999999", game(alex.getGameId()).get("boardData"));
		assertEquals("2", game(alex.getGameId()).get("player_x"));
		assertEquals(1, alex.localTurn);
		assertEquals(alex.getLocalId(), alex.getPlayerTurn());
		assertArrayEquals(EMPTY, alex.gameBoard);
	}

	@Test
	public void namedPlayerTakesTheGameHeWasPutInAndPlaysO() {
		join();
		assertEquals(alex.getGameId(), sam.getGameId());
		assertEquals(2, sam.localTurn);
		assertEquals("Alex", sam.getRemotePlayer());
		assertEquals(alex.getLocalId(), sam.getPlayerTurn());
		assertArrayEquals(EMPTY, sam.gameBoard);
	}

	@Test
	public void playerMarkedAfterADrawGoesBackToTheOldGameOrLeaves() throws Exception {
		join();
		int oldGame = sam.getGameId();
		// After setWinner(-1), Sam's userGameID becomes "-1" (see the cases in the results test),
		// which is what lets Sam rejoin oldGame.
		alex.setWinner(-1);
		sam = new networkPlayer("Sam", oldGame);
		assertEquals(oldGame, sam.getGameId());
		assertEquals(-1, sam.getWinner());
		assertEquals("Alex", sam.getRemotePlayer());

		// Passing -1 makes Sam open game 2 himself as X (player_x "1", localTurn 1) with the still
		// free Alex.
		sam = new networkPlayer("Sam", -1);
		assertEquals(2, server.games.size());
		assertEquals(2, sam.getGameId());
		assertEquals(1, sam.localTurn);
		assertEquals("Alex", sam.getRemotePlayer());
		assertEquals("2", userGame(sam));
		assertEquals("2", userGame(alex));
		assertEquals("1", game(2).get("player_x"));

		// With no free player left, he takes the game that the opponent opens.
		alex.setWinner(-1);
		// A userGameID other than "0" keeps Alex from being found as a free player, so Sam's
		// constructor has to wait.
		server.users.get("2").put("userGameID", "9");
		CompletableFuture<networkPlayer> leaving = CompletableFuture.supplyAsync(() -> new networkPlayer("Sam", -1));
		// Sam is marked free once he is waiting; only then does the test play Alex opening game 3
		// as X and put Sam in it.
		while (!"0".equals(userGame(sam))) {
			Thread.sleep(10);
		}
		new URL(server.url() + "start-game.php?player_x=2&player_o=1&player_turn=2").openStream().close();
		new URL(server.url() + "add-user-to-game.php?userID=1&userGameID=3").openStream().close();
		sam = leaving.get(60, TimeUnit.SECONDS);
		assertEquals(3, sam.getGameId());
		assertEquals(2, sam.localTurn);
		assertEquals("Alex", sam.getRemotePlayer());
	}

	@Test
	public void aMoveIsReadByTheOtherPlayer() {
		join();
		// Cell 4 gets the value 1 and the turn goes to Sam, so boardData becomes "999919999".
		alex.setGameBoard(4, 1, sam.getLocalId());
		assertEquals("999919999", game(alex.getGameId()).get("boardData"));
		sam.getGameBoard();
		assertArrayEquals(new int[] {9, 9, 9, 9, 1, 9, 9, 9, 9}, sam.gameBoard);
		assertEquals(sam.getLocalId(), sam.getPlayerTurn());
		assertEquals(alex.getLocalId(), sam.getRemoteId());
	}

	@Test
	public void eachResultIsWrittenAndFreesTheLocalPlayer() throws IOException {
		// result code (2: Alex's own id), game_winner on the server, the opponent's userGameID afterwards (null: still in the game)
		Object[][] cases = {{10, -2, null}, {2, 2, null}, {-1, -1, "-1"}, {-2, 0, null}};
		for (Object[] result : cases) {
			// Restarting the server each round resets ids, so Sam is 1 and Alex is 2 in every
			// case.
			stop();
			start();
			join();
			alex.setWinner((Integer) result[0]);
			assertEquals(result[1], alex.getWinner());
			String gameId = String.valueOf(alex.getGameId());
			assertEquals(String.valueOf(result[1]), game(alex.getGameId()).get("game_winner"));
			assertEquals("0", userGame(alex));
			assertEquals(result[2] == null ? gameId : result[2], userGame(sam));
			// Sam sees the result only after reading the game from the server.
			sam.getGameBoard();
			assertEquals(result[1], sam.getWinner());
		}
	}

	@Test
	public void unreachableServerIsLoggedAndTheBoardKeptButJoiningFails() throws Exception {
		join();
		server.stop();
		sam.getGameBoard();
		// ShadowLog records Android Log calls, and the read failure is expected under the tag
		// "IOException".
		assertFalse(ShadowLog.getLogsForTag("IOException").isEmpty());
		assertArrayEquals(EMPTY, sam.gameBoard);
		// Joining runs beside the test, so that a join that never ends fails the test.
		CompletableFuture<networkPlayer> joining = CompletableFuture.supplyAsync(() -> new networkPlayer("Sam", 0));
		ExecutionException failure = assertThrows(ExecutionException.class, () -> joining.get(60, TimeUnit.SECONDS));
		// CompletableFuture.get wraps the constructor's exception, so the IllegalStateException is
		// its cause.
		assertTrue(failure.getCause() instanceof IllegalStateException);
	}
}
