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
 * Grabs ITP data from the NEs through the gateway.
 */
public class TelnetClientCiscoITP {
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
	 * NEIp entries are expected as "name,ip" lines. The port comes from gateway_port and falls
	 * back to 23 when that property is missing or not numeric.
	 */
	public TelnetClientCiscoITP(Properties prop, ArrayList<String> NEIp, String LastFileName) {
		this.NEIPList = NEIp;
		this.prop = prop;
		this.gatewayUsername = prop.getProperty("gateway_username");
		this.gatewayPassword = prop.getProperty("gateway_password");
		this.gatewayHost = prop.getProperty("gateway_host");
		this.port = NumericStringPort(prop.getProperty("gateway_port"));
		this.LastFileName = LastFileName;
	}

	/**
	 * re-init val for the logger
	 * 
	 * @param line
	 * @param prop
	 */
	private void ReInitVal(String line, Properties prop) {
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

		// The output file is log_dir/NE_LastFileName. For example, log_dir "logs", NE "STP01" and
		// LastFileName "out.txt" give "logs/STP01_out.txt".
		this.FileName = prop.getProperty("log_dir") == null ? ""
				: prop.getProperty("log_dir") + "/" + this.NE + "_" + this.LastFileName;

		// The file is opened in append mode, so output from repeated runs accumulates. If it
		// cannot be opened, the whole JVM exits instead of skipping this NE.
		try {
			this.out = new FileWriter(FileName, true);
		} catch (IOException ee) {
			System.err.println("Can't write output file! Check config please!");
			System.exit(1);
		}
	}

	/**
	 * run ITP cisco exec
	 */
	public void RunITPCisco() {
		// One gateway session serves every NE in the list; each NE is reached with "telnet <ip>"
		// typed at the gateway shell.
		long start = System.currentTimeMillis();
		try {
			telnet.connect(gatewayHost, port);
			is = telnet.getInputStream();
			ops = new PrintStream(telnet.getOutputStream());

			readUntil("CWNCM Login:");
			write(gatewayUsername);
			readUntil("Password: ");
			// The password reply decides success: '#' or '>' counts as logged in, while '<' or ':'
			// (for example a new login prompt) counts as failure.
			if (GrabCommandMasive(gatewayPassword, false, false) == false) {
				Log.error("gagal connect ke ACS");
				return;
			}
			// Ended login to ACS, connecting to NE now
			Log.debug("Gotcha.. Login to ACS  OK!!");
			// Fungsi untuk ngulang up NE
			for (String line : NEIPList) {
				// This opens a new writer for this NE, which is closed once its commands are done.
				ReInitVal(line, this.prop);
				if (loginNe()) {
					// retrieve all info
					Log.debug("Login to " + NE + "(" + ipNe + ") Sucessed!");
					enableNe();
					// The pager is turned off first so the show commands run to completion without
					// waiting at a more-prompt. This command's own output is not saved.
					GrabCommandUntilPattern("terminal length 0", false, NE + "#");
					GrabCommandUntilPattern("show cs7 point-code", true, NE + "#");
					GrabCommandUntilPattern("show cs7 gtt config", true, NE + "#");
					// Exiting the NE returns to the gateway shell, so the next iteration's "telnet
					// <ip>" is typed there.
					GrabCommandMasive("exit", true, false);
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
					// The first NE that fails to log in stops the loop, and the remaining NEs are
					// not visited.
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The file of an NE that failed to log in or threw is closed here as well.
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
				}
			disconnect();
			Log.debug("Finish " + (System.currentTimeMillis() - start));
		}
	}

	/**
	 * Telnet from the gateway to the NE and log in
	 * 
	 * @return boolean
	 */
	private boolean loginNe() {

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
	 * Enable NE
	 */
	private void enableNe() {
		// The prompt awaited is NE + "#", so the name in the list must match the device prompt.
		// Otherwise this keeps reading.
		write("en");
		readUntil(" password:");
		write(this.nePassword);
		readUntil(this.NE + "#");
	}

	/**
	 * Grabbing command until pattern
	 * 
	 * @param Command
	 * @param writeToOutput
	 * @param patrn
	 * @return
	 */
	private synchronized boolean GrabCommandUntilPattern(String Command, boolean writeToOutput, String patrn) {
		// This reads what has arrived, pausing 0 to 999 ms at random between reads, and gives false
		// at the end of the stream. The pattern is checked within the latest chunk and the end of
		// the text before it, so a prompt split across two reads is found. Bytes are decoded with
		// the platform charset.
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
	 * Grabbing command existence of prompt
	 * 
	 * @param Command
	 * @param writeToOutput
	 * @param isFirstCommand
	 * @return
	 */
	private synchronized boolean GrabCommandMasive(String Command, boolean writeToOutput, boolean isFirstCommand) {
		// This stops at the first '#', '>', '<' or ':' in the reply, so any of these characters in
		// the reply text ends the read.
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

	/**
	 * Grabbing command until character
	 * 
	 * @param Command
	 * @param writeToOutput
	 * @param untilChar
	 * @return
	 */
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
			// The buffer is compared only when the pattern's last character arrives, which avoids
			// building a string for every character. An empty pattern throws, and the method then
			// returns null.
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

	/**
	 * Disconnect Sock telnet
	 */
	private void disconnect() {
		try {
			if (telnet != null) {
				telnet.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * parseInt rejects null and non-numeric text, and both cases give 23.
	 */
	private static int NumericStringPort(String S) {
		try {
			return Integer.parseInt(S);
		} catch (Exception e) {
			// if (port is invalid), assign default port
			return 23;
		}
	}

	/**
	 * Modified grabbing command Grabbing command until found pattern(not char) return
	 * true if pattern found
	 * 
	 * @param Command
	 * @param writeToOutput
	 * @param untilPattern
	 * @return boolean
	 */
	private synchronized boolean GrabCommandPerLineUntil(String Command, boolean writeToOutput, String untilPattern) {
		// The pattern must appear inside one complete line ending in '\n'. After that, the method
		// returns at the next occurrence of the pattern's last character. For example, with
		// "STP01#", a line containing it arms the break, and the next '#' returns true.
		try {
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
