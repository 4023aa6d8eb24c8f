// Stand-in for the app's servers and the outside services it calls: the binary TCP server (Tcp) and, on one
// HTTP proxy port, the app's HTTP(S) endpoints plus the Sina Weibo, QQ, map and geocoding APIs (Http), all on
// 127.0.0.1 with in-memory state (State). Point Preferences.storeIP/storePort at getTcpPort() and call
// configureJvm() so HTTP and HTTPS reach getHttpPort(); the TLS certificate is stubs/server/standin.p12.
package standin;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

public class StandInServer {
	static final String KEYSTORE = "stubs/server/standin.p12", PASSWORD = "standin";

	private final State st = new State();
	private Tcp tcp;
	private Http http;

	public StandInServer() {
	}

	/** Binds the TCP and HTTP ports on 127.0.0.1 (ephemeral); the keystore is read relative to the project root. */
	public void start() throws IOException {
		synchronized (st) {
			st.tcp = tcp = new Tcp(st);
			try {
				http = new Http(st, new File(KEYSTORE), PASSWORD.toCharArray());
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
	}

	public int getTcpPort() {
		return tcp.server.getLocalPort();
	}

	public int getHttpPort() {
		return http.server.getLocalPort();
	}

	/** Closes both ports and returns once they are released. */
	public void stop() {
		try {
			tcp.stop();
			http.server.close();
			tcp.acceptor.join();
			http.acceptor.join();
		} catch (IOException | InterruptedException e) {
			// already closed
		}
	}

	/** HTTP and HTTPS through this server's proxy port, and its certificate trusted. */
	public void configureJvm() {
		String port = String.valueOf(getHttpPort());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", port);
		System.setProperty("http.nonProxyHosts", "");
		System.setProperty("javax.net.ssl.trustStore", new File(KEYSTORE).getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	/** An activated phone account; returns its uid (the middle 16 hex digits of the phone's md5). */
	public String addUser(String phone, String password, String nick) {
		synchronized (st) {
			return st.addUser(phone, password, nick).uid;
		}
	}

	/** TCP logins and heartbeats of the phone's account so far. */
	public int[] loginsAndHeartbeats(String phone) {
		synchronized (st) {
			State.User u = st.byPhone(phone);
			return new int[] { u.logins, u.heartbeats };
		}
	}

	/** Closes the phone's connection from the server's side. */
	public void disconnect(String phone) {
		synchronized (st) {
			st.byPhone(phone).session.close();
		}
	}

	/** The phone-binding codes the server texted to a phone (the phone's SMS inbox). */
	public java.util.List<String> codesSentTo(String phone) {
		synchronized (st) {
			java.util.List<String> codes = new java.util.ArrayList<String>();
			st.phoneCodes.forEach((code, to) -> {
				if (to.equals(phone))
					codes.add(code);
			});
			return codes;
		}
	}

	/** What was posted to Sina ("sina:id: text @lat,long") and shared to QQ ("qq:openid: title comment url"). */
	public java.util.List<String> posts() {
		synchronized (st) {
			return new java.util.ArrayList<String>(st.posts);
		}
	}

	/** The suggestions users sent ("uid: text"). */
	public java.util.List<String> suggestions() {
		synchronized (st) {
			return new java.util.ArrayList<String>(st.suggestions);
		}
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer();
		server.start();
		System.out.println("tcp " + server.getTcpPort() + " http " + server.getHttpPort());
		Thread.currentThread().join();
	}
}
