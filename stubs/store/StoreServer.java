/*
 * Stand-in for the store's server (api.sample.example and store.example, /api/v1), which can't be
 * had here. JDK only; it keeps its accounts, sessions and purchases in memory and answers, in the
 * JSON that the app's json/JSONobject reads, from that state. Card purchases are billing: every
 * code is unpaid unless a test's own call to PayerCarte has set it paid for a pack.
 * Logos and APKs are placeholder files under stubs/store/.
 */
package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

public class StoreServer {
	static final String HOTE = "http://store.example";
	static final File FICHIERS = new File("stubs/store");

	static class Application {
		int id;
		String nom, logo, paquet;

		Application(int id, String nom, String logo, String paquet) {
			this.id = id;
			this.nom = nom;
			this.logo = logo;
			this.paquet = paquet;
		}
	}

	static class Pack {
		int id;
		String nom, description, logo;
		List<Application> apps = new ArrayList<Application>();

		Pack(int id, String nom, String description, String logo, Application... apps) {
			this.id = id;
			this.nom = nom;
			this.description = description;
			this.logo = logo;
			for (Application app : apps)
				this.apps.add(app);
		}
	}

	static class Compte {
		Map<String, String> champs;
		List<Pack> achats = new ArrayList<Pack>();

		Compte(Map<String, String> champs) {
			this.champs = champs;
		}
	}

	final List<Pack> catalogue = new ArrayList<Pack>();
	final Map<String, Compte> comptes = new HashMap<String, Compte>();
	final Map<String, Compte> sessions = new HashMap<String, Compte>();
	final Map<String, Pack> cartes = new HashMap<String, Pack>();
	HttpServer serveur;

	public StoreServer() {
		catalogue.add(new Pack(1, "Pack Jeux", "<b>Un jeu</b> de réflexion.", "pack1.png",
				new Application(11, "Puzzle", "puzzle.png", "com.example.puzzle")));
		catalogue.add(new Pack(2, "Pack Outils", "<b>Deux outils</b> du quotidien.", "pack2.png",
				new Application(21, "Lampe", "lampe.png", "com.example.lampe"),
				new Application(22, "Notes", "notes.png", "com.example.notes")));
		catalogue.add(new Pack(3, "Pack Musique", "<i>La radio</i> partout.", "pack3.png",
				new Application(31, "Radio", "radio.png", "com.example.radio")));
	}

	public synchronized StoreServer Demarrer(int port) throws IOException {
		serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		serveur.createContext("/", new com.sun.net.httpserver.HttpHandler() {
			public void handle(HttpExchange echange) throws IOException {
				try {
					Repondre(echange);
				} finally {
					echange.close();
				}
			}
		});
		serveur.start();
		return this;
	}

	public void Arreter() {
		serveur.stop(0);
	}

	/** Sets a card code paid for a pack: the test's own call, never an HTTP route. */
	public synchronized void PayerCarte(String code, int pack) {
		cartes.put(code, catalogue.get(pack - 1));
	}

	synchronized void Repondre(HttpExchange echange) throws IOException {
		String methode = echange.getRequestMethod();
		String chemin = echange.getRequestURI().getPath();
		Compte compte = sessions.get(echange.getRequestHeaders().getFirst("Access-Token"));
		if (chemin.startsWith("/logos/")) {
			Fichier(echange, new File(FICHIERS, chemin), "image/png");
		} else if (chemin.startsWith("/apks/")) {
			if (compte == null)
				Envoyer(echange, 403, "text/plain", new byte[0]);
			else
				Fichier(echange, new File(FICHIERS, chemin), "application/vnd.android.package-archive");
		} else if (methode.equals("POST") && chemin.equals("/api/v1/users")) {
			Map<String, String> champs = Formulaire(echange);
			boolean complet = true;
			for (String champ : new String[] { "email", "firstname", "lastname", "password", "tel" })
				complet &= champs.get(champ) != null && !champs.get(champ).isEmpty();
			boolean ok = complet && !comptes.containsKey(champs.get("email"));
			if (ok)
				comptes.put(champs.get("email"), new Compte(champs));
			Json(echange, "{\"ok\":" + ok + "}");
		} else if (methode.equals("POST") && chemin.equals("/api/v1/session")) {
			Map<String, String> champs = Formulaire(echange);
			Compte trouve = comptes.get(champs.get("email"));
			if (trouve != null && trouve.champs.get("password").equals(champs.get("password"))) {
				String token = UUID.randomUUID().toString();
				sessions.put(token, trouve);
				Session(echange, token, trouve);
			} else
				Json(echange, "{\"ok\":false}");
		} else if (compte == null) {
			Json(echange, "{\"ok\":false}");
		} else if (methode.equals("GET") && chemin.equals("/api/v1/users/me")) {
			Session(echange, echange.getRequestHeaders().getFirst("Access-Token"), compte);
		} else if (methode.equals("DELETE") && chemin.equals("/api/v1/session")) {
			sessions.remove(echange.getRequestHeaders().getFirst("Access-Token"));
			Json(echange, "{\"ok\":true}");
		} else if (methode.equals("GET") && chemin.equals("/api/v1/packs/")) {
			Map<String, String> requete = Decoder(echange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			int page = Integer.parseInt(requete.getOrDefault("page", "1"));
			int parPage = Integer.parseInt(requete.getOrDefault("per_page", "10"));
			StringJoiner resultat = new StringJoiner(",");
			for (int i = (page - 1) * parPage; i >= 0 && i < Math.min(page * parPage, catalogue.size()); i++) {
				Pack pack = catalogue.get(i);
				resultat.add("{\"id\":" + pack.id + ",\"name\":" + Chaine(pack.nom) + ",\"description\":"
						+ Chaine(pack.description) + ",\"logo\":{\"url\":" + Chaine(HOTE + "/logos/" + pack.logo) + "}}");
			}
			Json(echange, "{\"ok\":true,\"result\":[" + resultat + "]}");
		} else if (methode.equals("POST") && chemin.equals("/api/v1/purchases")) {
			Pack pack = cartes.remove(Formulaire(echange).get("code"));
			if (pack == null) {
				Json(echange, "{\"ok\":false}");
			} else {
				compte.achats.add(pack);
				StringJoiner resultat = new StringJoiner(",");
				for (Application app : pack.apps)
					resultat.add("{\"url\":" + Chaine(Telechargement(app)) + "}");
				Json(echange, "{\"ok\":true,\"result\":[" + resultat + "]}");
			}
		} else if (methode.equals("GET") && (chemin.equals("/api/v1/purchases/me/") || chemin.equals("/api/v1/purchases/"))) {
			StringJoiner resultat = new StringJoiner(",");
			for (Pack pack : compte.achats) {
				StringJoiner apps = new StringJoiner(",");
				for (Application app : pack.apps)
					apps.add("{\"id\":" + app.id + ",\"name\":" + Chaine(app.nom) + ",\"logo\":{\"url\":"
							+ Chaine(HOTE + "/logos/" + app.logo) + "},\"download_url\":" + Chaine(Telechargement(app))
							+ ",\"package_name\":" + Chaine(app.paquet) + "}");
				resultat.add("{\"apps\":[" + apps + "]}");
			}
			Json(echange, "{\"ok\":true,\"result\":[" + resultat + "]}");
		} else {
			Envoyer(echange, 404, "text/plain", new byte[0]);
		}
	}

	static String Telechargement(Application app) {
		return HOTE + "/apks/" + app.paquet + ".apk";
	}

	static void Session(HttpExchange echange, String token, Compte compte) throws IOException {
		Json(echange, "{\"ok\":true,\"result\":[{\"token\":" + Chaine(token) + ",\"firstname\":"
				+ Chaine(compte.champs.get("firstname")) + ",\"lastname\":" + Chaine(compte.champs.get("lastname")) + "}]}");
	}

	/** A JSON string; characters outside ASCII are escaped, so the answer reads the same in any charset. */
	static String Chaine(String texte) {
		StringBuilder chaine = new StringBuilder("\"");
		for (char c : texte.toCharArray()) {
			if (c == '"' || c == '\\')
				chaine.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e)
				chaine.append(String.format("\\u%04x", (int) c));
			else
				chaine.append(c);
		}
		return chaine.append('"').toString();
	}

	/** The url-encoded form of a request, in the charset that its Content-Type names (HTTP's ISO-8859-1 by default). */
	static Map<String, String> Formulaire(HttpExchange echange) throws IOException {
		String type = String.valueOf(echange.getRequestHeaders().getFirst("Content-Type"));
		Charset charset = type.contains("charset=") ? Charset.forName(type.substring(type.indexOf("charset=") + 8).trim())
				: StandardCharsets.ISO_8859_1;
		return Decoder(new String(echange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), charset);
	}

	static Map<String, String> Decoder(String texte, Charset charset) {
		Map<String, String> champs = new HashMap<String, String>();
		if (texte != null)
			for (String paire : texte.split("&"))
				if (!paire.isEmpty())
					champs.put(URLDecoder.decode(paire.split("=", 2)[0], charset),
							URLDecoder.decode(paire.contains("=") ? paire.split("=", 2)[1] : "", charset));
		return champs;
	}

	static void Fichier(HttpExchange echange, File fichier, String type) throws IOException {
		if (fichier.isFile())
			Envoyer(echange, 200, type, Files.readAllBytes(fichier.toPath()));
		else
			Envoyer(echange, 404, "text/plain", new byte[0]);
	}

	static void Json(HttpExchange echange, String json) throws IOException {
		Envoyer(echange, 200, "application/json", json.getBytes(StandardCharsets.US_ASCII));
	}

	static void Envoyer(HttpExchange echange, int code, String type, byte[] corps) throws IOException {
		echange.getResponseHeaders().set("Content-Type", type);
		echange.sendResponseHeaders(code, corps.length == 0 ? -1 : corps.length);
		OutputStream sortie = echange.getResponseBody();
		sortie.write(corps);
		sortie.close();
	}
}
