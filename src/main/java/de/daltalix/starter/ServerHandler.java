package de.daltalix.starter;

import de.daltalix.starter.network.NetworkListenThread;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

public class ServerHandler implements NetworkListenThread.ServerHelloCallback  {
	
	private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	
	public static String LOCAL_SERVER_IP = "127.0.0.1";
	public static int LOCAL_SERVER_PORT = 8080;
	public static final int SHUT_DOWN_PORT = 8005;
	
	/**
	 * Built during field initialization from the static IP and port; addLocalServer gives it no
	 * timeout task.
	 */
	public final ServerInfo LOCAL_SERVER = getLocalServer();
	
	private ServerInfo getLocalServer() {
		try {
			return new ServerInfo("http", LOCAL_SERVER_IP, LOCAL_SERVER_PORT, "Server auf diesem Computer");
		} catch (MalformedURLException | URISyntaxException e) {
			// Should never happen
			throw new RuntimeException(e);
		}
	}
	
	public class ServerInfo implements Comparable<ServerInfo> {
		
		private String protocol;
		private String ip;
		private int port;
		private String friendlyName;
		private URL browserEntryPoint;
		/**
		 * The pending removal for this entry; each hello cancels it and schedules a new one.
		 */
		private ScheduledFuture<?> cleanUpTask = null;
		
		private static final String WEB_ROOT_PATH = "/DaltaLixJunior/static/index.html";
		
		public ServerInfo(String protocol, String ip, int port, String friendlyName) throws MalformedURLException, URISyntaxException {
			this.protocol = protocol;
			this.ip = ip;
			this.port = port;
			this.browserEntryPoint = new URI(getServerPrefix() + WEB_ROOT_PATH + "?clientversion=" + VersionHelper.getVersion()).toURL();
			this.friendlyName = friendlyName;
		}
		
		public String getBarcodeEntryPointPrefix() {
			return getServerPrefix() + WEB_ROOT_PATH + "?barcode=";
		}		
		public void resetScheduler() {
			// cancel(false) does not stop a removal that is already running; the identity check
			// inside the task covers the entry that replaced it.
			if(cleanUpTask != null) {
				cleanUpTask.cancel(false);			
			}
			try {
				final URL serverId = getServerId();
				cleanUpTask = scheduler.schedule(new Runnable() {
					@Override
					public void run() {
						synchronized(servers) {
							// Only this very entry: one that replaced it under the same id stays.
							if(servers.get(serverId) == ServerInfo.this) {
								servers.remove(serverId);
							}
						}
						System.out.println("Removed timed out item");
						// The list is published even when the entry had already been replaced and
						// nothing was removed.
						publishServerList();
					}
				}, 8, TimeUnit.SECONDS);
			} catch (MalformedURLException | URISyntaxException e) {
				// Should never happen: Serverprefix is already valid URL
				e.printStackTrace();
			}			
		}
		public String getProtocol() {
			return protocol;
		}

		public String getIp() {
			return ip;
		}

		public int getPort() {
			return port;
		}

		public String getFriendlyName() {
			return friendlyName;
		}

		public URL getBrowserEntryPoint() {
			return browserEntryPoint;
		}
		
		public String getServerPrefix() {
			return protocol + "://" + ip + ":" + port;
		}
		
		@Override
		public String toString() {
			return String.format("%s (%s)", getFriendlyName(), getIp());
		}

		@Override
		public int compareTo(ServerInfo other) {
			if(LOCAL_SERVER_IP.equals(getIp())) {
				if(!LOCAL_SERVER_IP.equals(other.getIp())) {
					return -1;
				}
			} else if (LOCAL_SERVER_IP.equals(other.getIp())) {
				return 1;
			}
			int comp =  getIp().compareTo(other.getIp());
			if(comp == 0) {
				// For the same IP the higher port comes first, so 8081 comes before 8080.
				return other.getPort() - getPort();
			} else {
				return comp;
			}
		}		
		
		@Override
		public boolean equals(Object other) {
			if(other instanceof ServerInfo) {
				// Equality uses the prefix alone: protocol, ip and port count, and the friendly
				// name does not.
				return getServerPrefix().equals(((ServerInfo)other).getServerPrefix());
			} else {
				return false;
			}
		}
		
		@Override
		public int hashCode() {
			return getServerPrefix().hashCode();
		}
		
		public URL getServerId() throws URISyntaxException, MalformedURLException {
			return new URI(getServerPrefix()).toURL();
		}
	}
	
	/**
	 * Reads and writes synchronize on the map itself.
	 */
	private Map<URL, ServerInfo> servers = new HashMap<URL, ServerInfo>();
	
	@Override
	public void serverHello(String protocol, String ip, int port, String friendlyName) {
		// Hellos for any protocol other than http or https are ignored.
		if(protocol.equals("http")||protocol.equals("https")) {
			try {
				ServerInfo serverInfo = new ServerInfo(protocol, ip, port, friendlyName);
				URL idUrl = serverInfo.getServerId();
				ServerInfo foundServerInfo;
				synchronized(servers) {
					foundServerInfo = servers.get(idUrl);
				}
				// A new server is stored with a fresh timeout and published; for a known server
				// only its timeout restarts, and the new hello's friendly name is dropped.
				if(foundServerInfo == null) {
					synchronized(servers) {
						servers.put(idUrl, serverInfo);
						serverInfo.resetScheduler();
					}
					publishServerList();
				} else {
					// Update Timeout
					foundServerInfo.resetScheduler();
				}

			} catch (MalformedURLException | URISyntaxException e) {
				System.err.println("Error building URL: " + e.getMessage());
			}
		}
	}

	/**
	 * Removes the local server's entry alone; discovered servers stay.
	 */
	public void removeLocalServer() {
		synchronized(servers) {
			servers.values().remove(LOCAL_SERVER);
		}
		publishServerList();
	}
	
	public void addLocalServer() {
		try {
			synchronized(servers) {
				// This replaces any discovered entry with the same id; that entry's pending task
				// later finds a different instance and leaves it in place.
				servers.put(LOCAL_SERVER.getServerId(), LOCAL_SERVER);
			}
			publishServerList();
		} catch (MalformedURLException | URISyntaxException e) {
			// Should never happen: Serverprefix is already valid URL
			System.err.println("Error building URL: " + e.getMessage());
		}
	}
	
	private void publishServerList() {
		final List<ServerInfo> list;
		synchronized(servers) {
			// The copy is taken under the lock, and the sort and UI work happen outside it.
			list = new ArrayList<ServerInfo>(servers.values());
		}
		Collections.sort(list);
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// Lists published before start has stored the controller are dropped.
				if(NativeStarter.fxController != null) {
					NativeStarter.fxController.updateServers(list);
				}
			}
		});
	}
	
	public void shutdown() {
		// shutdownNow also discards pending removals that have not yet run.
		scheduler.shutdownNow();
	}
}
