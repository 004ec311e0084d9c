/*
 * Stand-in for the company's fleet portal, <Company>.fleetportal.example, which can't be had here.
 * HTTP on port 80: the page that confirms an order for an additional image, answered from orders.txt
 * beside this file (order|driver or broker|their id|completed or open). FTP on port 21: takes the
 * uploaded image into target/ftp. The tests start it; stubs/hosts points the company's host here.
 */
package fleetportal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FleetPortal {
	/** Where the FTP uploads land. */
	public static final File UPLOADS = new File("target/ftp");
	/** The query of the last confirm request, as the portal received it. */
	public static volatile String lastQuery;
	private static HttpServer http;
	private static FtpServer ftp;

	public static void start() throws Exception {
		http = HttpServer.create(new InetSocketAddress(80), 0);
		http.createContext("/confirmorderforaddionalimage.aspx", FleetPortal::confirm);
		http.start();

		UPLOADS.mkdirs();
		BaseUser user = new BaseUser();
		user.setName("Anonymous");
		user.setPassword("");
		user.setHomeDirectory(UPLOADS.getAbsolutePath());
		user.setAuthorities(List.of(new WritePermission()));
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		FtpServerFactory server = new FtpServerFactory();
		server.setUserManager(users.createUserManager());
		server.getUserManager().save(user);
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(21);
		server.addListener("default", listener.createListener());
		ftp = server.createServer();
		ftp.start();
	}

	public static void stop() {
		http.stop(0);
		ftp.stop();
	}

	/** Answers the order when it is that driver's or broker's and completed, an empty body otherwise. */
	private static void confirm(HttpExchange exchange) throws IOException {
		lastQuery = exchange.getRequestURI().getRawQuery();
		Map<String, String> query = new HashMap<>();
		for (String pair : lastQuery.split("&")) {
			String[] field = pair.split("=", 2);
			query.put(field[0], URLDecoder.decode(field.length > 1 ? field[1] : "", StandardCharsets.UTF_8));
		}
		String answer = "";
		for (String line : Files.readAllLines(Paths.get("stubs/orders.txt"))) {
			String[] order = line.split("\\|");
			if (order[0].equals(query.get("order")) && order[2].equals(query.get(order[1] + "id"))
					&& order[3].equals("completed")) {
				answer = order[0];
			}
		}
		exchange.sendResponseHeaders(200, 0);
		exchange.getResponseBody().write(answer.getBytes(StandardCharsets.UTF_8));
		exchange.close();
	}
}
