/*
 * Runs the telnet session for one network element on its own thread: it logs into a host, opens
 * amos on the element, sends each command in turn and appends what the session prints to a
 * per-element file. run drives the session. The two-argument readUntil waits out the login
 * prompts, and readUntilChar sends each command and copies its output until the next prompt. All
 * readers share the telnet input stream and the file opened in run. The ThreadTracker counter is
 * raised on start and lowered in finally.
 */
package id.co.selvitor.telnet.ericsson;

import id.co.selvitor.telnet.common.ThreadTracker;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.net.telnet.TelnetClient;
import org.apache.log4j.Logger;

public class TelnetClientThreadERnc extends Thread {
	private ThreadTracker threadTracker;
	private Properties prop;
	private InputStream is;
	private PrintStream ops;
	private FileWriter out = null;
	private BufferedReader br;
	private TelnetClient telnet = new TelnetClient();
	private String username;
	private String host;
	private String password;
	private String NE;
	private String FileName;
	
	private int port;
	private final String prompt = ">";
	
	private int sleepTime;
	private static Random generator = new Random();
	private ArrayList<String> SpecParam;
	private ArrayList<String> Command;
	private static final Logger Log = Logger.getLogger("GLOBAL");
	
	
	
	public TelnetClientThreadERnc(ThreadTracker threadTracker, Properties prop,String NE,ArrayList<String> Command,String LastFileName  ) {
		this.threadTracker = threadTracker;
		this.prop = prop;
		this.username = prop.getProperty("username");
		this.password = prop.getProperty("password");
		this.host = prop.getProperty("host");
		this.port = NumericStringPort(prop.getProperty("port"));
		this.NE= NE;
		// The output path is log_dir/NE_LastFileName; for example, NE "RNC01" with "x.txt" gives
		// log_dir/RNC01_x.txt. Without log_dir the name is empty.
		this.FileName = prop.getProperty("log_dir")==null ?"":prop.getProperty("log_dir")+"/"+NE+"_"+LastFileName;
		this.Command = Command;
	}
	
	
	
	public String getNE() {
		return NE;
	}



	public void run()
	{
		threadTracker.incrementCounter();
		long start = System.currentTimeMillis();
		try
		{
			try
			{	

				// Any failure to open the file ends the whole JVM through System.exit, not only
				// this thread.
				out = new FileWriter(FileName,true);
			}
			catch (IOException ee) {
				System.err.println("Can't write output file! Check config please!");
				System.exit(1);
			}
	
			telnet.connect(host, port);
			is = telnet.getInputStream();
			ops = new PrintStream(telnet.getOutputStream());
			br = new BufferedReader(new InputStreamReader(is));

			// Each prompt is read in full before the next value is written. The results of these
			// waits are not checked; if the stream ends here, the amos wait below returns false
			// and the error branch logs it.
			readUntil("login: ",false);
			write(username);
			readUntil("Password: ",false);
			write(password);
			readUntil(prompt + " ",false);
			Log.debug("Gotcha.. Login for Grabbing ["+NE+"] OK!!");
			write("amos "+NE+";");
			// No prompt is passed, so the first '>' after amos starts ends the wait.
			if (readUntilChar('>',true,null,null)) {	
				Log.debug("["+NE+"] Amos-ing OK");
				// Each command is sent after NE> is written to the file, and its wait ends at a
				// '>' that closes a prompt, so the file reads like the amos session.
				for (String Comm: Command)
					readUntilChar('>',true,NE+"> ",Comm);
				disconnect();	
			}
			else
			{
				Log.error("Cannot amos-ing "+NE);
			}
			
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (out != null)
				try 
				{
					out.close();
				}
				catch (IOException e1) 
				{
					
						
				}
			// This also runs after the disconnect in the success path; disconnect checks
			// isConnected first, so the second call does nothing.
			disconnect() ;
			Log.debug("Finish ["+NE+"] "+(System.currentTimeMillis()-start));
			threadTracker.decreaseCounter();
			
		}
	}
	 
	
	 
	/**
	 * Blocks until the whole text read so far ends with the pattern. Returns false only at the end
	 * of the stream or on an exception.
	 */
	private boolean readUntil(String pattern,boolean writeToOutput) {
		try {
			StringBuffer sb = new StringBuffer();
			char ch = (char) is.read();
			while (true) {
				// read returns -1 at the end of the stream, and the char cast turns it into
				// 0xFFFF, which is the value compared here.
				if (ch == (char) -1) {
					return false;
				}
				if (writeToOutput && out !=null)
				{
					out.write(ch);
					out.flush();
				}
				sb.append(ch);
				// The read matches only when the pattern is the last text read, so anything after
				// it stays in the stream for the next read.
				if (sb.toString().endsWith(pattern)) {
					return true;
				}
				ch = (char) is.read();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	/**
	 * Only the line being built is tested, since sb is cleared at each newline. It returns true
	 * once that line holds both patterns and is longer than ten characters, and false on the MO
	 * service error text.
	 */
	private boolean readUntil(String pattern1,String pattern2,boolean writeToOutput,String prompt,String command) {
		try {
			Log.debug("["+NE+"]==>"+command);
			StringBuffer sb = new StringBuffer();
			if (prompt != null)
			{
				out.write("\n"+ prompt );
				out.flush();
			}
			
			if (command != null)
				write(command);
			char ch = (char) is.read();
			while (true) {
				
				if (ch != '\n') {
				    if (ch <= 127) {
						// control characters are kept as line breaks
						if (ch <= 31){
							ch='\n';
						}
						sb.append(ch);
					}
				}
				else {
					if (writeToOutput && out !=null && (!sb.toString().contains("- AMOS -"))){
						out.write(sb.toString()+"\n");
						out.flush();
					}
					sb.setLength(0);
				}
				if (sb.toString().contains(pattern1) && sb.toString().contains(pattern2) && sb.length()>10) {
				 
					return true;
				}
				if (sb.toString().contains("Cannot connect to MO service")) 
				{
				 
					return false;
				}
					ch = (char) is.read();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
		
	/**
	 * Characters with codes up to 127 go to the file. Anything else is printed to stdout with its
	 * code. After a command, c ends the read only where the line so far ends with the prompt or is
	 * one word, such as the OSS shell's prompt when amos has fallen back to it, so a c in a line of
	 * the command's output does not. The end of the stream gives false.
	 */
	private boolean readUntilChar(char c,boolean writeToOutput,String prompt,String command) {
		try {
			Log.debug("["+NE+"]==>"+command);
			if (prompt != null)
			{
				out.write("\n"+ prompt );
				out.flush();
			}
			
			if (command != null)
				write(command);
			
			StringBuilder line = new StringBuilder();
			while (true) {
				char ch = (char) is.read();
				if (ch == (char) -1) {
					return false;
				}
				if ((ch <= 127) && ch>=0 ) {
						out.write(ch);
						out.flush();
				}
				else
				{
					System.out.print("("+(int)ch+")"+">>"+ch);
				}
				line.append(ch);
				if (ch == '\n')
					line.setLength(0);
				// Take the prompt "RNC01> ". A line "RNC01>" ends with the trimmed prompt and
				// stops the read, while "x >" holds a space and does not end with it, so the read
				// goes on.
				if (ch == c && (prompt == null || line.toString().endsWith(prompt.trim()) || line.indexOf(" ") < 0))
					break;
			}
			// Discards the character after c, such as the space of a "> " prompt, so the next
			// command's read starts on its own output.
			is.read();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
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
			if (telnet.isConnected())
				telnet.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Falls back to port 23 when the value is missing or not a number; for example, "2323" gives
	 * 2323, and null or "abc" give 23.
	 */
	private static int NumericStringPort(String S){
		int temp = 23;
		try
		{
			temp=Integer.parseInt(S);
		}
		catch (Exception e) {
			
		}
		return temp;
	}
	 

	 
}
