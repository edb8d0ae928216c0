/*
 * Plays tic-tac-toe against a remote opponent through a web server that answers HTTP requests with
 * XML. The constructors poll start.php. The SAX handler walks the returned user list to find or
 * register the local player, learn its user and game ids and, when it has no game, pick a free
 * opponent and start one. read-game.php then fills in the board, turn, winner and opponent id.
 * Handler callbacks write straight into this object's fields, so each getXML call changes shared
 * state instead of returning data. Moves and game endings go back to the server as POSTs whose
 * failures are only printed.
 */
package net.dorravia.tictagtoe;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class networkPlayer extends GameManager {
	public static String serverUrl = "http://game-server.example/cstcc/";
	/**
	 * Zero until a user row whose userName matches localPlayer is parsed; the polling loops treat
	 * 0 as "not yet known".
	 */
	int localId;
	String localPlayer = "Alex";
	int remoteId;
	String remotePlayer;
	int playerTurn;
	int gameId;
	/**
	 * Each cell holds one digit, because the board travels as a string of nine digit characters.
	 */
	int[] gameBoard = new int[9];
	/**
	 * 1 when the local player is player_x and 2 when it is player_o; the handler sets it.
	 */
	int localTurn = 2;
	int winner;
	
	public networkPlayer() {
		String tempUrl = serverUrl + "start.php";
		// Poll the server until this player is registered and has a game.
		while (localId == 0 || gameId == 0) {
			// getXML returns false only on an IOException, so a parse error keeps the loop polling
			// instead of throwing.
			if (!getXML(tempUrl)) {
				throw new IllegalStateException("Game server unreachable: " + tempUrl);
			}
		} 
		// Reading the game row sets remoteId, board, turn and winner before the wait for the
		// opponent's name.
		tempUrl = serverUrl + "read-game.php?GameID=" + gameId;
		getXML(tempUrl);
		tempUrl = serverUrl + "start.php";
		// remotePlayer is set only by the handler branch that matches a user row against remoteId,
		// so this waits until that id is known and the opponent's row appears.
		while (remotePlayer == null) {
			if (!getXML(tempUrl)) {
				throw new IllegalStateException("Game server unreachable: " + tempUrl);
			}
		}
	}
	
	public networkPlayer(String local, int oldGameID) {
		localPlayer = local;
		String tempUrl = serverUrl + "start.php";
		// Poll the server until this player is registered and has a game.
		while (localId == 0 || gameId == 0) {
			if (!getXML(tempUrl)) {
				throw new IllegalStateException("Game server unreachable: " + tempUrl);
			}
		} 
		// A gameId of -1 comes from a user row; setWinner(-1) writes userGameID -1 for the
		// opponent.
		if (gameId == -1) {
			// Any value of 0 or more resumes that game; for example 5 makes the read below fetch
			// GameID=5.
			if (oldGameID >= 0) {
				gameId = oldGameID;
			}
			else if (oldGameID < 1) {
				// Because every value of 0 or more was caught above, only negative ids get here;
				// -2 posts userGameID 0 for the local user, which frees it for matching.
				setWinner(-2);
				gameId = 0;
				// Wait for the new game, as above, so that it is read below.
				while (gameId == 0) {
					if (!getXML(tempUrl)) {
						throw new IllegalStateException("Game server unreachable: " + tempUrl);
					}
				}
			}
		}
		tempUrl = serverUrl + "read-game.php?GameID=" + gameId;
		getXML(tempUrl);
		tempUrl = serverUrl + "start.php";
		while (remotePlayer == null) {
			if (!getXML(tempUrl)) {
				throw new IllegalStateException("Game server unreachable: " + tempUrl);
			}
		}
	}
	
	public String getLocalPlayer() {
		return localPlayer;
	}
	public void setLocalPlayer(String localPlayer) {
		this.localPlayer = localPlayer;
	}
	public int getLocalId() { 
		return localId;
	}
	public void setLocalId(String local, int lUID, int gID) {
		// Setting both ids to nonzero values also ends the first polling loop in the constructors.
		localId = lUID;
		gameId = gID;
	}
	public int getRemoteId() {
		return remoteId;
	}
	public void setRemoteId(int remoteId) {
		this.remoteId = remoteId;
	}
	public String getRemotePlayer() {
		return remotePlayer;
	}
	public void setRemotePlayer(String remotePlayer) {
		this.remotePlayer = remotePlayer;
	}
	public int getPlayerTurn() {
		return playerTurn;
	}
	public void setPlayerTurn(int playerTurn) {
		this.playerTurn = playerTurn;
	}
	public int getGameId() {
		return gameId;
	}
	public void setupGame() {
		String temp = "";
		HttpPost httppost = new HttpPost(temp);
		try {
			// Nothing is sent unless all three ids are positive.
			if (localId > 0 && remoteId > 0 && gameId > 0) {
				temp = serverUrl + "add-user-to-game.php?userID=" + localId + "&userGameID=" + gameId;
				httppost = new HttpPost(temp);
				getThreadSafeClient().execute(httppost);
				temp = serverUrl + "add-user-to-game.php?userID=" + remoteId + "&userGameID=" + gameId;
				httppost = new HttpPost(temp);
				getThreadSafeClient().execute(httppost);
			
				// Both users are attached to the game, then the board is written as nine 9 digits
				// with the current playerTurn.
				temp = serverUrl + "edit-game.php?GameID=" + gameId + "&boardData=999999999&player_turn=" + playerTurn;
				httppost = new HttpPost(temp);
				getThreadSafeClient().execute(httppost);
			}
		} catch (ClientProtocolException e) {
			// An exception stops the remaining requests and is only printed.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
	public void setGameId() {
		
	}
	/**
	 * Returns nothing; the parse refreshes gameBoard, playerTurn, winner, remoteId and localTurn.
	 */
	public void getGameBoard() {
		String tempUrl = serverUrl + "read-game.php?GameID=" + gameId;
		getXML(tempUrl);
	}
	public void setGameBoard(int loc, int val, int turn) {
		// loc must be 0 to 8, and val a single digit, because the handler reads each cell back
		// from one character.
		gameBoard[loc] = val;
		playerTurn = turn;
		
		String board = "";
		// For example, the cells {9,9,9,9,1,9,9,9,9} build "999919999".
		for (int i = 0; i < gameBoard.length; i++) {
			board = board + gameBoard[i];
		}
		String temp = serverUrl + "edit-game.php?GameID=" + gameId + "&boardData=" + board + "&player_turn=" + playerTurn;		
		HttpPost httppost = new HttpPost(temp);
		try {
			// The local array was already changed, so a failed post is printed but the local
			// change is kept.
			getThreadSafeClient().execute(httppost);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	@Override
	public int getWinner() {
		return winner;
	}
	public void setWinner(int winner) {
		// Requests go out only for 10, localId, -1 and -2; any other value sends nothing and
		// leaves the winner field unchanged.
		if (winner == 10) {
			// A value of 10 is reported to the server as winner -2 and stored as -2.
			String temp = serverUrl + "end-game.php?GameID=" + gameId + "&game_winner=" + -2;
			HttpPost httppost = new HttpPost(temp);
			try {
				getThreadSafeClient().execute(httppost);
				// The field is set only after the end-game post returns without an exception; the
				// local user is then released with userGameID 0.
				this.winner = -2;
				temp = serverUrl + "add-user-to-game.php?userID=" + localId + "&userGameID=" + 0;
				httppost = new HttpPost(temp);
				getThreadSafeClient().execute(httppost);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
		else if (winner == localId) {
			String temp = serverUrl + "end-game.php?GameID=" + gameId + "&game_winner=" + localId;
			HttpPost httppost = new HttpPost(temp);
			try {
				getThreadSafeClient().execute(httppost);
				this.winner = localId;
				temp = serverUrl + "add-user-to-game.php?userID=" + localId + "&userGameID=" + 0;
				httppost = new HttpPost(temp);
				getThreadSafeClient().execute(httppost);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
		else if (winner == -1) {
			String temp = serverUrl + "end-game.php?GameID=" + gameId + "&game_winner=" + -1;
			HttpPost httppost = new HttpPost(temp);
			try {
				getThreadSafeClient().execute(httppost);
				this.winner = -1;
				temp = serverUrl + "add-user-to-game.php?userID=" + localId + "&userGameID=" + 0;
				httppost = new HttpPost(temp);
				getThreadSafeClient().execute(httppost);
				// Unlike the other branches, -1 also moves the opponent to userGameID -1, which
				// the two-argument constructor checks for.
				temp = serverUrl + "add-user-to-game.php?userID=" + remoteId + "&userGameID=" + -1;
				httppost = new HttpPost(temp);
				getThreadSafeClient().execute(httppost);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else if (winner == -2) {
			// -2 only releases the local user; it sends no end-game request and leaves the winner
			// field alone.
			String temp = serverUrl + "add-user-to-game.php?userID=" + localId + "&userGameID=" + 0;
			HttpPost httppost = new HttpPost(temp);
			try {
				getThreadSafeClient().execute(httppost);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Callbacks run on the thread that calls getXML and write the outer object's fields directly.
	 */
	private class XMLHandler extends DefaultHandler {
		    String temp = "";
		    
		    @Override
		    public void characters(char[] buffer, int start, int length) {
		        // Keeps only the latest text chunk; startElement clears it, and the opponent
		        // branch reuses it to hold a URL.
		        temp = new String(buffer, start, length);
		    }
		    
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				temp = "";
				if (qName.equalsIgnoreCase("tblUsers") && !(attributes.getValue("userID") == null)) {
					// The first row whose name matches, ignoring case, claims localId and gameId.
					if ((localId == 0) && (localPlayer.equalsIgnoreCase(attributes.getValue("userName")))) {
						localId = Integer.parseInt(attributes.getValue("userID"));
						gameId = Integer.parseInt(attributes.getValue("userGameID"));
					}
					else if (Integer.parseInt(attributes.getValue("userID")) == localId && remoteId == 0) {
						gameId = Integer.parseInt(attributes.getValue("userGameID"));
					}
					else if (gameId == 0 && !(Integer.parseInt(attributes.getValue("userID")) == localId) && (Integer.parseInt(attributes.getValue("userGameID")) == 0) && !(localId == 0)) {
						//Need to create a game and add these 2 players to it.
						remotePlayer = attributes.getValue("userName");
						// The first other user with userGameID 0 becomes the opponent, and the
						// local player becomes X and moves first.
						localTurn = 1;
						playerTurn = localId;				
						remoteId = Integer.parseInt(attributes.getValue("userID"));
						// The nested getXML uses a new handler, whose GameID element sets gameId.
						// Later rows in this same document then fail the gameId == 0 test, so at
						// most one opponent is picked.
						temp = serverUrl + "start-game.php?player_x=" + localId + "&player_o=" + remoteId + "&player_turn=" + localId;
						getXML(temp);
						setupGame();
					}
					else if (gameId > 0 && remoteId > 0 && localId > 0 && (Integer.parseInt(attributes.getValue("userID")) == remoteId)) {
						// Setting the name here ends the constructors' final polling loop.
						remotePlayer = attributes.getValue("userName");
					}
				}
				if (qName.equalsIgnoreCase("GameID") && !(attributes.getValue("GameID") == null)) {
					gameId = Integer.parseInt(attributes.getValue("GameID"));
				}
				// Only the row for the current game is applied.
				if (qName.equalsIgnoreCase("tblGameData") && !(attributes.getValue("GameID") == null) && Integer.parseInt(attributes.getValue("GameID")) == gameId) {
					String tempData = attributes.getValue("boardData");
					playerTurn = Integer.parseInt(attributes.getValue("player_turn"));
					winner = Integer.parseInt(attributes.getValue("game_winner"));
					// If the local player is player_x, the opponent is player_o; otherwise the
					// roles swap.
					if (Integer.parseInt(attributes.getValue("player_x")) == localId) {
						remoteId = Integer.parseInt(attributes.getValue("player_o"));
						localTurn = 1;
					}
					else {
						remoteId = Integer.parseInt(attributes.getValue("player_x"));
						localTurn = 2;
					}
					for(int i = 0; i < gameBoard.length; i++) {
						// boardData needs at least nine characters, each a digit.
						gameBoard[i] = Integer.parseInt(String.valueOf(tempData.charAt(i)));
					}
				}				
			}
		    
		    @Override
		    public void endElement(String uri, String localName, String qName)
		            throws SAXException {

		    }
		    
		    // Registers the local player on the server when it was not found in the list.
		    @Override
		    public void endDocument() {
		    	String temp = "";
		    	HttpPost httppost = new HttpPost(temp);
	        	// This runs after the whole list is parsed, so a name that matched no row is added
	        	// under the URL-encoded name with userGroup 4.
	        	if (localId == 0) {
	        		try {
	        			temp = serverUrl + "add-user.php?userName=" + URLEncoder.encode(String.valueOf(localPlayer), "UTF-8") + "&userGroup=4";
	        			httppost = new HttpPost(temp);
						getThreadSafeClient().execute(httppost);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
	        	}    	
		    }
	}

	// Returns false when the server could not be reached.
	private boolean getXML(String address) {
		try {
			SAXParserFactory saxPF = SAXParserFactory.newInstance();
			SAXParser saxP = saxPF.newSAXParser();
			XMLReader xmlR = saxP.getXMLReader();
			// Never resolve external entities from the downloaded document.
			xmlR.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
						
			URL url = new URL(address);
						
			XMLHandler myXMLHandler = new XMLHandler();
			xmlR.setContentHandler(myXMLHandler);
						
			// try-with-resources closes the stream even when parsing throws.
			try (InputStream in = url.openStream()) {
				xmlR.parse(new InputSource(in));
			}
		} catch(ParserConfigurationException pce) {
		    Log.e("ParserConfigurationException", pce.toString());
		    pce.printStackTrace();
		}
		catch(SAXException se) {
		    Log.e("SAXException", se.toString());
		    se.printStackTrace();
		}
		catch(MalformedURLException mue) {
		    Log.e("MalformedURLException", mue.toString());
		    mue.printStackTrace();
		}
		catch (IOException ioe) {
		    Log.e("IOException", ioe.toString());
		    ioe.printStackTrace();
		    return false;
		}
		return true;
	}
	
	// Builds an HTTP client backed by a thread-safe connection manager.
	public static DefaultHttpClient getThreadSafeClient() {  
	    // This first client only supplies the params and scheme registry. Each call builds a new
	    // client around its own thread-safe connection manager, so requests share no pool.
	    DefaultHttpClient client = new DefaultHttpClient();
	    ClientConnectionManager mgr = client.getConnectionManager();
	    HttpParams params = client.getParams();
	    client = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
	            mgr.getSchemeRegistry()), params);
	    return client;
	}  
}
