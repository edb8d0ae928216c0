package net.dorravia.tictagtoe;

// The base of the game's players; networkPlayer is the one that plays over the network.
public abstract class GameManager {
	/**
	 * networkPlayer returns the server's game_winner value here, as the tests check.
	 */
	public abstract int getWinner();
}
