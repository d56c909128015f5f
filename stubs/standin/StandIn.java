// A stand-in for the market-alerts server, for running and testing the client here (not the real
// server). It speaks the client's own protocol (shared/protocol.md) on localhost only and computes
// its answers from a small made-up market (MarketData, symbols.txt).
//
// Start from the project root:
//   javac -d target/standin stubs/standin/*.java && java -cp target/standin standin.StandIn 8800
// Arguments: the TCP port (default 8800) and the port for HTTP (default 8801). Data files are read
// from stubs/standin/, or from the folder in the system property standin.data.
//
// Commands served (one line each in the constructor), and where:
//   login, special_login, special_login_verify, confirm_login, ping, general_info   SessionCommands
//   set_config_info (alert windows and long_history), get_alerts, remove_config_info,
//   history_listen                                                                  AlertCommands
//   top_list_listen, top_list_start, top_list_stop                                  TopListCommands
//   oddsmaker_listen, oddsmaker_new_request, oddsmaker_cancel_request               OddsMakerCommands
//   edit_config_new, edit_top_list_config (catalogue.xml)                           CatalogueCommands
//   get_list_of_lists, update_list, delete_all_lists                                SymbolLists
//   download (icons, ConfigDemo.TIPro.1.xml)                                        DownloadCommands
//   cloud_list, cloud_load, cloud_import, cloud_delete, cloud_revoke, and
//   cloud_save (fields name, icon, layout; replies <SAVED ID CODE/>) (cloud.xml)    CloudCommands
// Any other command that carries a message_id gets an empty <API/> reply.
//
// On the HTTP port (HttpCarrier): GET /read opens a session of the HTTP transport, whose POSTs go to
// the write URL /write/<session>; GET / is the welcome page (welcome.html), /<name>.html the others.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class StandIn {
	interface Command {
		void run(Session session, Map<String, String> message);
	}

	private final Map<String, Command> commands = new HashMap<>();
	/** Called for every session about four times a second, to send what is due. */
	private final List<Consumer<Session>> tickers = new ArrayList<>();
	final List<Session> sessions = new CopyOnWriteArrayList<>();
	final MarketData market;
	private final int requestedTcpPort;
	private final int httpPort;
	private ServerSocket tcpListener;
	private ScheduledExecutorService timer;
	private HttpCarrier httpCarrier;

	private volatile String accountState = "require payment";
	volatile boolean wrongChallengeResponse;
	final AtomicInteger signIns = new AtomicInteger();
	final AtomicInteger refusedByClient = new AtomicInteger();

	/**
	 * @param tcpPort the TCP port, 0 for any free one
	 * @param httpPort the port for HTTP (the HTTP transport and the welcome page)
	 */
	public StandIn(int tcpPort, int httpPort) throws IOException {
		this.requestedTcpPort = tcpPort;
		this.httpPort = httpPort;
		market = new MarketData(Paths.get(System.getProperty("standin.data", "stubs/standin"), "symbols.txt"));

		commands.put("login", SessionCommands::login);
		commands.put("special_login", SessionCommands::specialLogin);
		commands.put("special_login_verify", SessionCommands::specialLoginVerify);
		commands.put("confirm_login", SessionCommands::confirmLogin);
		commands.put("ping", SessionCommands::ping);
		commands.put("general_info", SessionCommands::generalInfo);
		commands.put("set_config_info", AlertCommands::setConfigInfo);
		commands.put("get_alerts", AlertCommands::getAlerts);
		commands.put("remove_config_info", AlertCommands::removeConfigInfo);
		commands.put("history_listen", AlertCommands::historyListen);
		commands.put("top_list_listen", TopListCommands::listen);
		commands.put("top_list_start", TopListCommands::start);
		commands.put("top_list_stop", TopListCommands::stop);
		commands.put("oddsmaker_listen", OddsMakerCommands::listen);
		commands.put("oddsmaker_new_request", OddsMakerCommands::newRequest);
		commands.put("oddsmaker_cancel_request", OddsMakerCommands::cancelRequest);
		commands.put("edit_config_new", CatalogueCommands::alerts);
		commands.put("edit_top_list_config", CatalogueCommands::topLists);
		commands.put("get_list_of_lists", SymbolLists::listOfLists);
		commands.put("update_list", SymbolLists::update);
		commands.put("delete_all_lists", SymbolLists::deleteAll);
		commands.put("download", DownloadCommands::download);
		CloudCommands cloud = new CloudCommands(dataFile("cloud.xml"));
		commands.put("cloud_list", cloud::list);
		commands.put("cloud_load", cloud::load);
		commands.put("cloud_import", cloud::importByCode);
		commands.put("cloud_delete", cloud::delete);
		commands.put("cloud_revoke", cloud::revoke);
		commands.put("cloud_save", cloud::save);

		tickers.add(AlertCommands::tick);
		tickers.add(TopListCommands::tick);
	}

	public static void main(String[] args) throws Exception {
		StandIn standIn = new StandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8800,
				args.length > 1 ? Integer.parseInt(args[1]) : 8801);
		standIn.start();
		System.out.println("Stand-in server listening on " + InetAddress.getLoopbackAddress().getHostAddress()
				+ " TCP port " + standIn.getTcpPort() + " HTTP port " + standIn.getHttpPort());
		Thread.currentThread().join();
	}

	/** Starts listening (localhost only) and the timer. */
	public synchronized void start() throws IOException {
		tcpListener = new ServerSocket(requestedTcpPort, 50, InetAddress.getLoopbackAddress());
		timer = Executors.newSingleThreadScheduledExecutor(runnable -> daemon(runnable, "standin-timer"));
		timer.scheduleWithFixedDelay(this::tick, 250, 250, TimeUnit.MILLISECONDS);
		daemon(this::acceptTcp, "standin-accept").start();
		httpCarrier = new HttpCarrier(this, httpPort, Paths.get(System.getProperty("standin.data", "stubs/standin")));
	}

	/** Stops listening and ends every session. */
	public synchronized void stop() {
		try {
			tcpListener.close();
		} catch (IOException ex) {
			// Closed already.
		}
		timer.shutdownNow();
		httpCarrier.stop();
		for (Session session : sessions) {
			session.close();
		}
	}

	private static Thread daemon(Runnable runnable, String name) {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		return thread;
	}

	private void acceptTcp() {
		while (!tcpListener.isClosed()) {
			try {
				Socket socket = tcpListener.accept();
				Session session = new Session(this, socket.getOutputStream(), socket);
				sessions.add(session);
				daemon(() -> readTcp(socket, session), "standin-session").start();
			} catch (IOException ex) {
				// The listener was closed, or one connection failed.
			}
		}
	}

	private void readTcp(Socket socket, Session session) {
		try (InputStream in = socket.getInputStream()) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				session.receive(buffer, 0, count);
			}
		} catch (IOException ex) {
			// The client went away.
		}
		session.close();
	}

	/** Runs the command of one client message. */
	void dispatch(Session session, Map<String, String> message) {
		Command command = commands.get(message.get("command"));
		if (null == command) {
			session.reply(message, new Xml().toString());
		} else {
			try {
				command.run(session, message);
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}
		}
	}

	private void tick() {
		for (Session session : sessions) {
			for (Consumer<Session> ticker : tickers) {
				try {
					ticker.accept(session);
				} catch (RuntimeException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	void closed(Session session) {
		sessions.remove(session);
		if (session.wrongResponseSent && !session.verifyReceived) {
			refusedByClient.incrementAndGet();
		}
	}

	/** A data file beside the stand-in. */
	static Path dataFile(String name) {
		return Paths.get(System.getProperty("standin.data", "stubs/standin"), name);
	}

	/** Seconds the stand-in's clock runs ahead; only a test's own call sets it. */
	private static volatile long clockOffset;

	/** For tests: moves the market's clock on, so that what is due later happens now. */
	public static void setClockOffset(long seconds) {
		clockOffset = seconds;
	}

	static long now() {
		return System.currentTimeMillis() / 1000 + clockOffset;
	}

	public int getTcpPort() {
		return tcpListener.getLocalPort();
	}

	public int getHttpPort() {
		return httpPort;
	}

	/** The initial URL of the HTTP transport (protocol.md §1.3). */
	public String getHttpTransportUrl() {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + httpPort + "/read";
	}

	/** The welcome page's URL. */
	public String getWelcomeUrl() {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + httpPort + "/";
	}

	public MarketData getMarketData() {
		return market;
	}

	/** The ACCOUNT_STATUS STATE the stand-in answers ("require payment" unless a test sets another). */
	public String getAccountState() {
		return accountState;
	}

	/** Test hook: sets the account state and sends it to every signed-in client. */
	public void setAccountState(String state) {
		accountState = state;
		for (Session session : sessions) {
			if (session.signedIn) {
				session.sendOn("login", SessionCommands.accountStatus(this, new Xml()).toString());
			}
		}
	}

	/** Test hook: while true, special_login answers the client's challenge wrongly. */
	public void setWrongChallengeResponse(boolean wrong) {
		wrongChallengeResponse = wrong;
	}

	/** How many sign-ins (login or special_login_verify) succeeded. */
	public int getSignInCount() {
		return signIns.get();
	}

	/** Test hook: how many live top lists the clients have open. */
	public int getTopListCount() {
		int count = 0;
		for (Session session : sessions) {
			count += TopListCommands.count(session);
		}
		return count;
	}

	/** How many connections the client dropped after a wrong answer to its challenge, without verifying. */
	public int getRefusedByClientCount() {
		return refusedByClient.get();
	}
}
