package id.co.selvitor.telnet;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Runs stubs/TelnetStandIn.java with a rules file on a free port, as the README starts it, and
 * helps the tests to write rules files and read what the grabbers leave.
 */
public class StandIn implements AutoCloseable {

	public final int port;
	private final Process process;

	public StandIn(String rules, String bindAddress) throws IOException {
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TelnetStandIn.java",
				rules, String.valueOf(port), bindAddress).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		String line = out.readLine();
		if (line == null || !line.contains("listening")) {
			throw new IOException("stand-in did not start: " + line);
		}
	}

	@Override
	public void close() {
		process.destroy();
	}

	/** Runs a main in its own JVM in workDir, as the README starts it; returns its output and exit code. */
	public static String runMain(Path workDir, String mainClass, String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), mainClass));
		command.addAll(Arrays.asList(args));
		File log = workDir.resolve("main.log").toFile();
		Process main = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true)
				.redirectOutput(log).start();
		// A grabber that never ends is stopped, so that a failed test leaves no process behind.
		String exit = main.waitFor(50, TimeUnit.SECONDS) ? String.valueOf(main.exitValue()) : "none";
		main.destroyForcibly();
		return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) + "exit=" + exit;
	}

	/** Waits until every pool thread has ended, as the JVM does before a grabber's main exits. */
	public static void awaitPoolThreads() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("pool-")) {
				thread.join();
			}
		}
	}

	/** The output file of one NE, for a time_format of 'run' and the given midle_file_name. */
	public static String output(Path logDir, String ne, String midle) throws IOException {
		File file = logDir.resolve(ne + "_" + midle + "_run.txt").toFile();
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1) : null;
	}

	public static ArrayList<String> list(String... items) {
		return new ArrayList<String>(Arrays.asList(items));
	}

	public static int count(String text, String part) {
		int n = 0;
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
			n++;
		}
		return n;
	}

	/** Writes a rules file: the given rules first, then those of stubs/stock. */
	public static String rules(Path file, String first, String stock) throws IOException {
		return write(file, first + new String(Files.readAllBytes(Paths.get("stubs", stock)), StandardCharsets.UTF_8)).toString();
	}

	public static Path write(Path file, String text) throws IOException {
		return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	public static Path store(Path file, Properties prop) throws IOException {
		try (OutputStream out = Files.newOutputStream(file)) {
			prop.store(out, null);
		}
		return file;
	}
}
