package id.co.selvitor.telnet.cisco;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.net.telnet.TelnetClient;
import org.apache.log4j.Logger;

/**
 * Grab ITP data
 */
public class TelnetClientCiscoITPDirect {

	private Properties prop;
	private InputStream is;
	private PrintStream ops;
	private FileWriter out = null;
	private TelnetClient telnet = new TelnetClient();
	private String gatewayUsername, gatewayHost, gatewayPassword, NE, ipNe, FileName, LastFileName;
	private String neUsername, nePassword;
	private int sleepTime;
	private static Random generator = new Random();
	private int port;
	private static final Logger Log = Logger.getLogger("GLOBAL");
	private ArrayList<String> NEIPList = new ArrayList<String>();

	/**
	 * NEIp entries are expected as "name,ip" lines. Each NE is contacted directly on the
	 * gateway_port value, which defaults to 23.
	 */
	public TelnetClientCiscoITPDirect(Properties prop, ArrayList<String> NEIp, String LastFileName) {
		this.NEIPList = NEIp;
		this.prop = prop;
		this.gatewayUsername = prop.getProperty("gateway_username");
		this.gatewayPassword = prop.getProperty("gateway_password");
		this.gatewayHost = prop.getProperty("gateway_host");
		this.port = NumericStringPort(prop.getProperty("gateway_port"));
		this.LastFileName = LastFileName;
	}

	/**
	 * Re init value
	 * 
	 * @param line
	 * @param prop
	 */
	private void ReInitVal(String line, Properties prop) {
		// Only a line with a comma after its first character updates NE and ipNe; otherwise the
		// previous values are reused.
		if (line.indexOf(',') > 0) {
			String[] array = line.split(",");

			for (int i = 0; i < array.length; i++) {
				String spt = array[i].trim();
				if (i == 0) {
					this.NE = spt;
				} else if (i == 1) {
					this.ipNe = spt;
				}
			}
		}
		this.neUsername = prop.getProperty("itp_username");
		this.nePassword = prop.getProperty("itp_password");

		// The output file is log_dir/NE_LastFileName. For example, "logs", "STP01" and "out.txt"
		// give "logs/STP01_out.txt".
		this.FileName = prop.getProperty("log_dir") == null ? ""
				: prop.getProperty("log_dir") + "/" + this.NE + "_" + this.LastFileName;

		try {
			// The file is appended to, and if it cannot be opened the JVM exits.
			this.out = new FileWriter(FileName, true);
		} catch (IOException ee) {
			System.err.println("Can't write output file! Check config please!");
			System.exit(1);
		}
	}

	/**
	 * function for Cisco
	 */
	public void RunITPCisco() {
		long start = System.currentTimeMillis();
		try {
			// Fungsi untuk ngulang up NE
			for (String line : NEIPList) {
				ReInitVal(line, this.prop);
				// A separate telnet session is opened for each NE, and the streams are re-fetched
				// because each connection has its own.
				telnet.connect(ipNe, port);
				is = telnet.getInputStream();
				ops = new PrintStream(telnet.getOutputStream());
				if (loginNe()) {

					// retrieve all info
					Log.debug("Login to " + NE + "(" + ipNe + ") Sucessed!");
					enableNe();

					// The pager is disabled so the show commands print fully. This command's own
					// output is not written.
					GrabCommandUntilPattern("terminal length 0", false, NE + "#");
					GrabCommandUntilPattern("show cs7 point-code", true, NE + "#");
					GrabCommandUntilPattern("show cs7 gtt config", true, NE + "#");
					// The router hangs up on exit, and a read on the closed stream would never end, so
					// exit is only sent. The session is closed before the next NE's connect reuses the
					// same client.
					write("exit");
					disconnect();
					if (out != null)
						try {
							out.close();
						} catch (IOException e) {
						}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				} else {
					Log.error("Cannot connecting to " + NE + " [" + ipNe + "]");
					// The first failed login stops processing of all remaining NEs.
					break;
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The session and file of an NE that failed to log in or threw are closed here as well.
			disconnect();
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
				}
			Log.debug("Finish " + (System.currentTimeMillis() - start));
		}
	}

	/**
	 * Log in directly on the NE
	 * 
	 * @return
	 */
	private boolean loginNe() {

		// The device itself prints the username prompt on connect, so no telnet command is sent
		// first.
		readUntil("username:");
		write(neUsername);
		readUntil("password:");

		if (GrabCommandMasive(nePassword, false, false) == false) {
			return false;
		}
		return true;
	}

	/**
	 * Telnet from a gateway to the NE and log in
	 * 
	 * @return
	 */
	private boolean loginNeOld() {

		// This is the gateway variant, where "telnet <ip>" is typed at a gateway shell before the
		// login prompts.
		write("telnet " + ipNe);
		readUntil("username:");
		write(neUsername);
		readUntil("password:");

		if (GrabCommandMasive(nePassword, false, false) == false) {
			return false;
		}
		return true;
	}

	/**
	 * enable ITP cisco exec
	 */
	private void enableNe() {
		write("en");
		// The enable password prompt is awaited, and then NE + "#", which must match the device's
		// prompt.
		readUntil(" password:");
		write(this.nePassword);
		readUntil(this.NE + "#");
	}

	/**
	 * Sends the command and reads until the output contains patrn
	 * 
	 * @param Command
	 * @param writeToOutput
	 * @param patrn
	 * @return
	 */
	private synchronized boolean GrabCommandUntilPattern(String Command, boolean writeToOutput, String patrn) {
		// This reads what has arrived with a random 0 to 999 ms pause between reads, gives false at
		// the end of the stream and matches the pattern within the latest chunk and the end of the
		// text before it.
		try {
			Log.debug("Grabbing [" + NE + "]->" + Command);
			if (Command != null)
				write(Command);
			String tempStr = "";
			byte[] tmp = new byte[1024];
			while (true) {
				if (telnet.isConnected() == false) {
					return false;
				}
				do {
					int i = is.read(tmp, 0, 1024);
					if (i < 0)
						return false;
					String chunk = new String(tmp, 0, i);
					tempStr = tempStr.substring(Math.max(0, tempStr.length() - patrn.length())) + chunk;
					if (writeToOutput && out != null) {
						out.write(chunk);
						out.flush();
					}

				} while (is.available() > 0);
				if (tempStr.contains(patrn))
					break;
				try {
					sleepTime = generator.nextInt(1000);
					Thread.sleep(sleepTime);
				} catch (Exception ee) {
					Log.debug("sleep exp " + ee);
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The reply is read until '#' or '>' (true) or '<' or ':' (false), so any of these characters
	 * in the text ends the read.
	 */
	private synchronized boolean GrabCommandMasive(String Command, boolean writeToOutput, boolean isFirstCommand) {
		try {
			if (Command != null)
				write(Command);
			char ch = (char) is.read();
			while (true) {
				if (ch == (char) -1) {
					return false;
				}
				if (writeToOutput && out != null) {
					out.write(ch);
					out.flush();
				}
				if (telnet.isConnected() == false) {
					return false;
				}
				// a prompt ending with '<' or ':' means the login failed
				if (ch == '<') {
					return false;
				} else if (ch == '#') {
					break;
				} else if (ch == '>') {
					break;
				} else if (ch == ':') {
					return false;
				}

				ch = (char) is.read();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private synchronized boolean GrabCommandMasiveUntilChar(String Command, boolean writeToOutput, char untilChar) {
		try {
			if (Command != null)
				write(Command);
			char ch = (char) is.read();
			while (true) {
				if (writeToOutput && out != null) {
					out.write(ch);
					out.flush();
				}
				if (telnet.isConnected() == false) {
					return false;
				}
				if (ch == untilChar) {
					break;
				}
				ch = (char) is.read();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads until the received text ends with the pattern
	 * 
	 * @param pattern
	 * @return
	 */
	private String readUntil(String pattern) {
		try {
			// The buffer is compared only when the pattern's last character arrives. An empty
			// pattern returns null.
			char lastChar = pattern.charAt(pattern.length() - 1);
			StringBuffer sb = new StringBuffer();
			char ch = (char) is.read();
			while (true) {
				if (ch == (char) -1) {
					return null;
				}
				sb.append(ch);
				if (ch == lastChar) {
					if (sb.toString().endsWith(pattern)) {
						return sb.toString();
					}
				}
				ch = (char) is.read();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends a line to the telnet session
	 * 
	 * @param value
	 */
	private void write(String value) {
		try {
			ops.println(value);
			ops.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void disconnect() {
		try {
			if (telnet != null) {
				telnet.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static int NumericStringPort(String S) {
		try {
			return Integer.parseInt(S);
		} catch (Exception e) {
			// if (port is invalid), assign default port
			return 23;
		}
	}

	private synchronized boolean GrabCommandPerLineUntil(String Command, boolean writeToOutput, String untilPattern) {
		try {
			// The pattern must appear inside one complete line, and the method returns at the next
			// occurrence of its last character.
			char lastChar = untilPattern.charAt(untilPattern.length() - 1);
			Log.debug("Grabbing [" + NE + "]>>" + Command);
			write(Command);
			char ch = (char) is.read();
			StringBuilder sb = new StringBuilder();
			boolean candidateBreak = false;
			while (true) {
				if (writeToOutput && out != null) {
					out.write(ch);
					out.flush();
				}
				if (ch == '\n') {
					String line = sb.toString();
					if (line.contains(untilPattern)) {
						candidateBreak = true;
					}
					sb.setLength(0);
				} else
					sb.append(ch);

				if (telnet.isConnected() == false) {
					return false;
				}
				if (ch == lastChar && candidateBreak) {
					return true;
				}
				ch = (char) is.read();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

}
