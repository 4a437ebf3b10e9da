/*
 * Stands in for the upgrade server (203.0.113.35/upgrade.php) and the place it serves the new
 * version's apk from. The test or the start publishes versions (number, apk bytes, the notes as
 * the server's "info" JSON); asked by the client, it answers with the newest one in the form the
 * client reads:
 *   version:<number>\nurl: <apk url>\ninfo:<info>
 * or "error" while nothing is published. The apk url points at this server.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class UpgradeServer {

	private static final String HOST = "203.0.113.35";

	private static class Release {
		String version;
		String info;
		String path;
	}

	private static List<Release> sReleases;
	private static List<String> sChecks;

	public static void install() {
		sReleases = new ArrayList<Release>();
		sChecks = new ArrayList<String>();
		StandInServer.handle(HOST, "/upgrade.php", UpgradeServer::check);
	}

	/**
	 * Publishes a version: later checks answer with it while no higher version is published, and
	 * its apk can be downloaded from the url given with it.
	 */
	public static synchronized void publish(String version, byte[] apk, String info) {
		Release release = new Release();
		release.version = version;
		release.info = info;
		release.path = "/apk/iContactIM-" + version + ".apk";
		sReleases.add(release);
		StandInServer.handle(HOST, release.path, request -> apk);
	}

	/** the versions that clients said they run, one per check, oldest first */
	public static synchronized List<String> checks() {
		return new ArrayList<String>(sChecks);
	}

	private static synchronized byte[] check(StandInServer.Request request) {
		sChecks.add(request.query.get("version"));
		Release newest = null;
		for (Release release : sReleases) {
			if (newest == null || Float.parseFloat(release.version) > Float.parseFloat(newest.version)) {
				newest = release;
			}
		}
		String answer = newest == null ? "error" : "version:" + newest.version + "\nurl: http://"
				+ System.getProperty("icontacts.server") + "/" + HOST + newest.path + "\ninfo:" + newest.info;
		return answer.getBytes(StandardCharsets.UTF_8);
	}
}
