/*
 * Stand-in for the cstcc game server, which can't be had here: a game's server, not rebuilt.
 * It keeps a users table and a games table in memory and answers, on a free loopback port,
 * the pages that networkPlayer calls, in the XML names that networkPlayer reads.
 */
package cstcc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class CstccServer {
	public final Map<String, Map<String, String>> users = new LinkedHashMap<>();
	public final Map<String, Map<String, String>> games = new LinkedHashMap<>();
	private final HttpServer server;

	public CstccServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/cstcc/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/cstcc/";
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new LinkedHashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] parts = pair.split("=", 2);
			query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
		}
		String path = exchange.getRequestURI().getPath();
		StringBuilder xml = new StringBuilder("<cstcc>");
		switch (path.substring(path.lastIndexOf('/') + 1)) {
			case "start.php":
				for (Map<String, String> user : users.values()) {
					row(xml, "tblUsers", user);
				}
				break;
			case "add-user.php":
				String userId = String.valueOf(users.size() + 1);
				users.put(userId, new LinkedHashMap<>(Map.of("userID", userId, "userName", query.get("userName"), "userGameID", "0")));
				break;
			case "start-game.php":
				String gameId = String.valueOf(games.size() + 1);
				Map<String, String> game = new LinkedHashMap<>();
				game.put("GameID", gameId);
				game.put("boardData", "999999999");
				game.put("player_turn", query.get("player_turn"));
				game.put("game_winner", "0");
				game.put("player_x", query.get("player_x"));
				game.put("player_o", query.get("player_o"));
				games.put(gameId, game);
				row(xml, "GameID", Map.of("GameID", gameId));
				break;
			case "add-user-to-game.php":
				users.get(query.get("userID")).put("userGameID", query.get("userGameID"));
				break;
			case "edit-game.php":
				games.get(query.get("GameID")).put("boardData", query.get("boardData"));
				games.get(query.get("GameID")).put("player_turn", query.get("player_turn"));
				break;
			case "end-game.php":
				games.get(query.get("GameID")).put("game_winner", query.get("game_winner"));
				break;
			case "read-game.php":
				if (games.containsKey(query.get("GameID"))) {
					row(xml, "tblGameData", games.get(query.get("GameID")));
				}
				break;
		}
		byte[] body = xml.append("</cstcc>").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static void row(StringBuilder xml, String name, Map<String, String> attributes) {
		xml.append('<').append(name);
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			String value = attribute.getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
			xml.append(' ').append(attribute.getKey()).append("=\"").append(value).append('"');
		}
		xml.append("/>");
	}
}
