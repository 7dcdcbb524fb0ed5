// Stand-in for the competition server, not the real one: answers GET and HEAD of the starter's
// entry point on TCP 8080 with a page that shows the query it got, and each discovery datagram on
// UDP 10802 with a hello to the sender's port 10803. Both on 127.0.0.1. Started by start.sh.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Server {
    private static final String ENTRY_POINT = "/DaltaLixJunior/static/index.html";

    public static void main(String[] args) throws IOException {
        String name = args.length > 0 ? args[0] : "Testserver";
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 8080), 0);
        http.createContext("/", exchange -> answer(exchange, name));
        http.start();
        System.out.println(name + ": http://127.0.0.1:8080" + ENTRY_POINT);

        byte[] hello = ("JTFO_V2_Server_Hello:http#8080#" + name).getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket discovery = new DatagramSocket(new InetSocketAddress(loopback, 10802))) {
            byte[] buffer = new byte[256];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                discovery.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if ("JTFO_V2_Server_Discovery".equals(message)) {
                    discovery.send(new DatagramPacket(hello, hello.length, packet.getAddress(), 10803));
                }
            }
        }
    }

    private static void answer(HttpExchange exchange, String name) throws IOException {
        boolean found = ENTRY_POINT.equals(exchange.getRequestURI().getPath());
        String method = exchange.getRequestMethod();
        byte[] page = (found ? name + "\nAnfrage: " + exchange.getRequestURI().getQuery() : "Nicht gefunden")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        if ("HEAD".equals(method)) {
            exchange.sendResponseHeaders(found ? 200 : 404, -1);
        } else {
            exchange.sendResponseHeaders(found && "GET".equals(method) ? 200 : 404, page.length);
            exchange.getResponseBody().write(page);
        }
        exchange.close();
    }
}
