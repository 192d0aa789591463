// Stand-in for the web sites that MainActivity scrapes, www.find-ip-address.org and whatsmyip.net.
// Run: java stubs/WebSites.java PORT TABLE. The app's HTTP reaches it as its proxy; it answers from the
// request and TABLE, read on each request: tab-separated rows "ip country region city ISP flag-file".
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.Map;

public class WebSites {
    static Path table;

    public static void main(String[] args) throws IOException {
        table = Paths.get(args[1]);
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        System.out.println("WebSites listening on port " + server.getLocalPort());
        while (true) {
            Socket client = server.accept();
            new Thread(() -> answer(client)).start();
        }
    }

    static void answer(Socket client) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            String request = in.readLine();
            if (request == null) {
                return;
            }
            String path = URI.create(request.split(" ")[1]).getPath();
            String headers = "\n";
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                headers += line.toLowerCase() + "\n";
            }
            String host = headers.replaceAll("(?s).*\nhost: *([^:\n]*).*", "$1");
            boolean proxied = headers.contains("\nvia:") || headers.contains("\nx-forwarded-for:");
            InetAddress ip = ((InetSocketAddress) client.getRemoteSocketAddress()).getAddress();
            String address = ip.getHostAddress();
            boolean root = path.isEmpty() || path.equals("/");
            Path flag = table.resolveSibling(path.substring(path.lastIndexOf('/') + 1));
            if (host.equals("whatsmyip.net") && root) {
                String page = "<h1 class=\"ip\">" + address + "</h1>";
                if (ip instanceof Inet6Address) {
                    page += "<h1 class=\"ip\"><input value=\"" + address + "\"></h1>";
                }
                send(client, "200 OK", "text/html", page.getBytes("UTF-8"));
            } else if (host.equals("www.find-ip-address.org") && root) {
                String[] row = row(ip);
                Map<Integer, String> fonts = Map.of(1, row[1], 4, address, 9, ip.getCanonicalHostName(),
                        16, row[2], 19, row[3], 22, proxied ? "Yes" : "No", 30, row[4]);
                String page = "<table><tr><td class=\"slova\"><img src=\"" + row[5] + "\"></td></tr>"
                        + "<tr><td class=\"slova\">";
                for (int i = 0; i <= 30; i++) {
                    page += fonts.containsKey(i) ? "<font>" + fonts.get(i) + "</font>" : "<br>";
                }
                send(client, "200 OK", "text/html", (page + "</td></tr></table>").getBytes("UTF-8"));
            } else if (host.equals("www.find-ip-address.org") && Files.isRegularFile(flag)) {
                send(client, "200 OK", "image/png", Files.readAllBytes(flag));
            } else {
                send(client, "404 Not Found", "text/plain", new byte[0]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static String[] row(InetAddress ip) throws IOException {
        for (String line : Files.readAllLines(table)) {
            String[] row = line.split("\t", -1);
            if (row.length == 6 && InetAddress.getByName(row[0]).equals(ip)) {
                return row;
            }
        }
        return new String[] {"", "", "", "", "", ""};
    }

    static void send(Socket client, String status, String type, byte[] body) throws IOException {
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(body);
        out.flush();
    }
}
