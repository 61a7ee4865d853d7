/*
 * Runs the telnet session for one network element: it logs into a host, telnets on from there to
 * the element's IP with the SGSN credentials, runs each command at the element's "# " shell and
 * appends the output to a per-element file. The five-argument readUntil sends one command, copies
 * each output line to the file and stops at the next shell prompt. For the gbfr_status -l and
 * gbip_status -l listings, it hands each line to ProcessSpecialParam, which fills the shared
 * CommandParam and childCommand fields. run then sends the child command once per distinct
 * parameter.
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
import java.util.HashSet;
import java.util.Properties;

import org.apache.commons.net.telnet.TelnetClient;
import org.apache.log4j.Logger;

public class TelnetClientThreadESGSN extends Thread {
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
	private String IP;
	private String FileName;
	private String usernameSGSN;
	private String passwordSGSN;
	
	private int port;
	private final String prompt = ">";
	private ArrayList<String> Command;
	private ArrayList<String> CommandParam = new ArrayList<String>();
	private static final Logger Log = Logger.getLogger("GLOBAL");
	
	private String childCommand = null;	
	
	
	public TelnetClientThreadESGSN(ThreadTracker threadTracker, Properties prop,String NE,String IP,ArrayList<String> Command,String LastFileName) {
		this.threadTracker = threadTracker;
		this.prop = prop;
		this.username = prop.getProperty("username");
		this.password = prop.getProperty("password");
		this.usernameSGSN= prop.getProperty("usernameSGSN");
		this.passwordSGSN = prop.getProperty("passwordSGSN");
		this.host = prop.getProperty("host");
		this.port = NumericStringPort(prop.getProperty("port"));
		this.NE= NE;
		this.IP=IP;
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

			readUntil("login: ",false);
			write(username);
			readUntil("Password: ",false);
			write(password);
			readUntil(prompt + " ",false);
			Log.debug("Gotcha.. Login for Grabbing ["+NE+"] OK!!");
			System.out.println("Gotcha.. Login for Grabbing ["+NE+"] OK!!");
			write("telnet "+IP);
			readUntil("login: ",false);
			write(usernameSGSN);
			readUntil("Password: ",false);
			write(passwordSGSN);
			// No command is sent here. This waits for the element's shell prompt, a line of eleven
			// or more characters containing "# ", and copies what comes before it to the file.
			if (readUntil("# ",true,null,null,false)) {	
				System.out.println("["+NE+"] Telnet-ing OK");
				Log.debug("["+NE+"] Telnet-ing OK");
				for (String tempcmd: Command) 
				{
					tempcmd = tempcmd.trim();
				
					// special parameter like gbfr_status -l
					
					if (tempcmd.equalsIgnoreCase("gbfr_status -l") ||tempcmd.equalsIgnoreCase("gbip_status -l")) {
						// Reset for each listing, so the parameters and child command from an
						// earlier listing are not reused.
						CommandParam = new ArrayList<String>();
						childCommand = null;
						
					readUntil("# ",true,null,tempcmd,true);
					if (childCommand != null && !CommandParam.isEmpty()){
						// Duplicates are dropped through a HashSet, so the child commands run in
						// the set's iteration order rather than the order the lines arrived.
						HashSet<String> hs = new HashSet<String>();
						hs.addAll(CommandParam);
						CommandParam.clear();
						CommandParam.addAll(hs);
						for (String param: CommandParam)
						{
						// For example, childCommand "gsh list_bvcs -nse $param" with param "1234"
						// sends "gsh list_bvcs -nse 1234".
						readUntil("# ",true,null,childCommand.replace("$param", param),false);	
						}
					}						
					
					}	
					else
						readUntil("# ",true,null,tempcmd,false);
				
				}
				disconnect();	
			}
			else
			{
				Log.error("Cannot Telnet-ing "+NE);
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
			disconnect() ;
			Log.debug("Finish ["+NE+"] "+(System.currentTimeMillis()-start));
			threadTracker.decreaseCounter();
			
		}
	}
	 
	
	 
	private boolean readUntil(String pattern,boolean writeToOutput) {
		try {
			StringBuffer sb = new StringBuffer();
			char ch = (char) is.read();
			while (true) {
				if (ch == (char) -1) {
					return false;
				}
				if (writeToOutput && out !=null)
				{
					out.write(ch);
					out.flush();
				}
				sb.append(ch);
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
	 * The match is tested against the unfinished line, since sb is cleared at each newline. The
	 * shell prompt has no newline after it, so it is seen while the shell waits. On a match the
	 * method writes an END marker to the file and returns true.
	 */
	private boolean readUntil(String pattern2,boolean writeToOutput,String prompt,String command,boolean paramcommand ) {
		try {
			Log.debug("["+NE+"]==>"+command);
			StringBuffer sb = new StringBuffer();
			if (prompt != null)
			{
				out.write("\n"+ prompt );
				out.flush();
			}
			
			
			if (command != null)
			{
				// Writes a "<command;" marker line, so each command's output can be found in the
				// file.
				out.write("\n<"+command+";\n");	
				out.flush();
				write(command);
			}
				
			char ch = (char) is.read();
			while (true) {
				if (ch == (char) -1) {
					return false;
				}
				if (ch != '\n') {
				    if (ch <= 127) {
						sb.append(ch);
					}
				}
				else {
					// Parameters are gathered only from lines that are written, so with
					// writeToOutput false or on an amos banner line nothing is parsed.
					if (writeToOutput && out !=null && (!sb.toString().contains("- AMOS -"))){
						out.write(sb.toString()+"\n");
						out.flush();
						// process special case
						if (paramcommand)
							ProcessSpecialParam(command,sb.toString());
						
					}
					sb.setLength(0);
				}
				
				 
				if (sb.toString().contains(pattern2) && sb.length()>10) {
					out.write("\nEND\n");	
					out.flush();
					return true;
				}
				if (sb.toString().contains("Cannot connect to MO service")) {
					return false;
				}
					ch = (char) is.read();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private void ProcessSpecialParam(String command, String s){
		command = command.trim();
		if (command.equalsIgnoreCase("gbip_status -l"))
		{
			// split keeps a leading empty field when the line starts with whitespace. Index 1 is
			// therefore the first word of an indented line and the second word otherwise. The
			// "Bsc" header and words of three characters or fewer are skipped.
			String[] splitted = s.split("\\s+");
			if (splitted.length>1)
			if (!splitted[1].equals("Bsc") && splitted[1].length()>3)
			{
				childCommand="gbip_status -s $param";
				System.out.println("addding as param from gbip_status -l bsc="+splitted[1]);
				CommandParam.add(splitted[1]);		
			}
		}
		else
			if (command.equalsIgnoreCase("gbfr_status -l"))
			{
				String[] splitted = s.split("\\s+");
				// The third field must parse as an int; for example, "a b 1234" yields 1234, while
				// a line with text there is skipped.
				if (splitted.length>=3 && isInteger(splitted[2]))
				{
					String candidat = splitted[2].trim();
					childCommand="gsh list_bvcs -nse $param";
					System.out.println("addding as param from gbfr_status -l ="+candidat);
					CommandParam.add(candidat);						
				}
				
			}
		
		
	}

	private boolean isInteger(String s) {
	    try {
	        Integer.parseInt(s);
	    } catch(NumberFormatException e) {
	        return false;
	    }
	    // only got here if we didn't return false
	    return true;
	}


	
	private boolean isValidChar(char c){
		
		if ((c >= 'A' && c <= 'Z')||(c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '\n' || c == '\r'|| c == ' ' || c == '\t' || c == '>' || c == '<' || c == '=' || c == '_' || c == '-' || c == ':' || c == '/' || c == '\\' || c == '.' || c == '*' || c == '[' || c == ']' || c == '{' || c == '}' || c == '!' || c == '@' || c == '#' || c == '$' || c == '%' || c == '^' || c == '&' || c == '(' || c == ')'|| c == '|')
			return true;
		
		return false;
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
	 * 2323, and null gives 23.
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
