/*
 * Stand-in for the network elements that the grabbers log on to (an Ericsson OSS host with its
 * AMOS, MML, APG and SGSN dialogues; Cisco ITP routers and their CWNCM/ACS gateway). It is not a
 * device: it is a telnet dialogue server that answers each received line by the first matching rule
 * of a rules file (stubs/oss.rules, stubs/itp.rules), so that every grabber can run on this machine.
 *
 * Start: java stubs/TelnetStandIn.java <rules-file> <port> [bind-address]   (bind 127.0.0.1 by default)
 *
 * Rules file: one rule a line, TAB separated: state, pattern, next, reply. Blank and '#' lines are
 * skipped. A session starts in state "start" and is first handed the connection's local address.
 * Input lines end at CR, LF or NUL; any other control byte ends the line and comes as a line of its
 * own in caret form (4 as ^D, 27 as ^[). The first rule whose state is the session's (or "*") and
 * whose pattern matches the whole line writes its reply and moves to next: a state, "-" to stay,
 * or "close" to end the session. In a reply \r \n \t \\ are escapes, $0..$9 the groups of the match
 * and ${ne} the last value of the named group "ne".
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TelnetStandIn {

    record Rule(String state, Pattern pattern, String next, String reply) {}

    public static void main(String[] args) throws IOException {
        List<Rule> rules = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] field = line.split("\t", 4);
            rules.add(new Rule(field[0], Pattern.compile(field[1]), field[2], field.length > 3 ? field[3] : ""));
        }
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(args.length > 2 ? args[2] : "127.0.0.1"),
                Integer.parseInt(args[1])));
        System.out.println("TelnetStandIn listening on " + server.getLocalSocketAddress());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> new Session(socket, rules).serve()).start();
        }
    }

    static class Session {
        private final Socket socket;
        private final List<Rule> rules;
        private String state = "start";
        private String ne = "";

        Session(Socket socket, List<Rule> rules) {
            this.socket = socket;
            this.rules = rules;
        }

        void serve() {
            try (socket) {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                boolean open = answer(socket.getLocalAddress().getHostAddress());
                int b;
                while (open && (b = in.read()) != -1) {
                    if (b >= 32 || b == '\t') {
                        line.write(b);
                        continue;
                    }
                    if (line.size() > 0) {
                        open = answer(line.toString(StandardCharsets.UTF_8));
                        line.reset();
                    }
                    if (open && b != '\r' && b != '\n' && b != 0) {
                        open = answer("^" + (char) (b + 64));
                    }
                }
            } catch (IOException e) {
                System.err.println("TelnetStandIn: " + e);
            }
        }

        /** Applies the first matching rule; false once the session is closed. */
        private boolean answer(String line) throws IOException {
            for (Rule rule : rules) {
                Matcher m = rule.pattern().matcher(line);
                if (!(rule.state().equals(state) || rule.state().equals("*")) || !m.matches()) {
                    continue;
                }
                if (rule.pattern().pattern().contains("(?<ne>") && m.group("ne") != null) {
                    ne = m.group("ne");
                }
                socket.getOutputStream().write(expand(rule.reply(), m).getBytes(StandardCharsets.UTF_8));
                socket.getOutputStream().flush();
                if (rule.next().equals("close")) {
                    // As a device on logout: FIN, read what the client still sends, then close.
                    socket.shutdownOutput();
                    socket.setSoTimeout(2000);
                    try {
                        socket.getInputStream().readAllBytes();
                    } catch (SocketTimeoutException e) {
                        // the client kept the connection open: close it all the same
                    }
                    return false;
                }
                if (!rule.next().equals("-")) {
                    state = rule.next();
                }
                return true;
            }
            return true;
        }

        private String expand(String reply, Matcher m) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < reply.length(); i++) {
                char c = reply.charAt(i);
                char d = i + 1 < reply.length() ? reply.charAt(i + 1) : ' ';
                if (c == '\\' && "rnt\\".indexOf(d) >= 0) {
                    sb.append(d == 'r' ? '\r' : d == 'n' ? '\n' : d == 't' ? '\t' : '\\');
                    i++;
                } else if (c == '$' && Character.isDigit(d)) {
                    int group = d - '0';
                    if (group <= m.groupCount() && m.group(group) != null) {
                        sb.append(m.group(group));
                    }
                    i++;
                } else if (c == '$' && reply.startsWith("{ne}", i + 1)) {
                    sb.append(ne);
                    i += 4;
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }
    }
}
