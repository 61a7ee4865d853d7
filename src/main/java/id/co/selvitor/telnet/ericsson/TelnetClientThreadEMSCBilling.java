/*
 * Connects over telnet, logs in and saves billing-related MML output for one network element, NE,
 * to an output file opened in append mode. After "eaw" and IOEXP it runs each configured command.
 * Commands starting with SQREP are read line by line. When a line starting with ORDERED arrives,
 * the sqRepResponse flag is set and run then sends an escape sequence to end that listing. When
 * APLOC returns false, each APLOC command is run and read until its two-character "\>" prompt.
 * Every read loop shares the telnet stream and writes the characters it reads to the same file.
 */
package id.co.selvitor.telnet.ericsson;

import id.co.selvitor.telnet.common.ThreadTracker;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.net.telnet.TelnetClient;
import org.apache.log4j.Logger;

public class TelnetClientThreadEMSCBilling extends Thread {
	private ThreadTracker threadTracker;
	private Properties prop;
	private InputStream is;
	private PrintStream ops;
	private FileWriter out=null;
	private TelnetClient telnet= new TelnetClient();
	private String username, host, password,NE,FileName;
	private int port;
	private final String prompt=">";
	private int sleepTime;
	/**
	 * Static, so all instances share one generator; it only sets the polling sleep in GrabCommand.
	 */
	private static Random generator = new Random();
	private ArrayList<String> SpecParam;
	private ArrayList<String> Command;	
	private ArrayList<String> CommandAploc;

	private static final Logger Log = Logger.getLogger("GLOBAL");
	/**
	 * Set in GrabCommandPerLine and cleared in run after the escape sequence, so each SQREP
	 * command starts with it false.
	 */
	private boolean sqRepResponse = false;

	public TelnetClientThreadEMSCBilling (ThreadTracker threadTracker, Properties prop, String NE, ArrayList<String> Command,ArrayList<String> CommandAploc,String LastFileName)
	{
		this.threadTracker = threadTracker;
		this.prop = prop;
		this.username= prop.getProperty("username");
		this.password= prop.getProperty("password");
		this.host= prop.getProperty("host");
		this.port=NumericStringPort(prop.getProperty("port"));
		this.NE= NE;
		// With log_dir "/logs", NE "MSC1" and LastFileName "b.txt" this gives "/logs/MSC1_b.txt";
		// without log_dir the name is empty.
		this.FileName=(prop.getProperty("log_dir")==null ? "":prop.getProperty("log_dir")+"/"+NE+"_"+LastFileName);
		this.Command=Command;
		this.CommandAploc = CommandAploc;
	}
	public String getNE(){
		return NE;
	}
	
	@Override
	public void run() {
		// Paired with decreaseCounter in finally so the tracker is decremented on every exit path.
		threadTracker.incrementCounter();
		long start=System.currentTimeMillis();
		try {
			try{out=new FileWriter(FileName,true);		
			}
			catch (IOException ee){
				System.err.println("Can't write output file! Check config please!");
				System.exit(1);
			}

			
			telnet.connect(host, port);
			is = telnet.getInputStream();
			ops = new PrintStream(telnet.getOutputStream());
			readUntil("login: ");
			write(username);
			readUntil("Password: ");
			write(password);
			readUntil(prompt);
			Log.debug("Gotcha.. Login for Grabbing ["+NE+"] OK!!");
			
			// No ';' here because GrabCommandMasive appends it; output is not written to the file.
			if (GrabCommandMasive("eaw "+NE,false,false)){
				Log.debug("eaw ["+NE+"] Suceessed");
				System.out.println("eaw ["+NE+"] Suceessed");
				//IOEXP (with writeFile)
				GrabCommandMasive("IOEXP",true,true);
				
				for (String command:Command){
					// Matched case-insensitively by prefix, so "sqrep:xyz" also takes the
					// line-by-line path.
					if (command.toUpperCase().startsWith("SQREP") ){
						GrabCommandPerLine(command,true,false);
						
						//a response line starting with "ORDERED" is ended by sending escape
						if (sqRepResponse){
							// Order matters: the escape ends the ORDERED listing first, then the
							// empty command reads up to the next prompt.
							SendEscapeReadLine(true);
							// An empty command sends just ";" and reads until the next '<' or '>'.
							GrabCommandMasive("",true,false);
							sqRepResponse = false;//reseting 
						}
					} else{
						GrabCommandMasive(command,true,false);
					}
				}
				
				// Only the false result, meaning '>' arrived before '<' or the read ended early,
				// leads into the APLOC commands.
				if (!GrabCommandMasive("APLOC",true,false)){
					Log.debug("Apploc for Billing Listing Suceessed");
					for (String cmd:CommandAploc){
						GrabCommandMasiveAploc(cmd,true);
					}
				}
			}
			else{
				Log.error("Cannot eaw "+NE);
				System.out.println("Cannot eaw "+NE);
				
			}
						
		} catch (Exception e) {e.printStackTrace();}
		finally{
			if (out!=null)
				try {
					out.close();
				} catch (IOException e) {
				}
			disconnect();	
			Log.debug("Finish ["+NE+"] "+(System.currentTimeMillis()-start));
			threadTracker.decreaseCounter();
		}
	}
	
	/**
	 * Reads in blocks instead of single characters. Data is copied to the file while any is
	 * available. When the stream is idle, the last block read decides the result: a trailing '<'
	 * gives true, and a trailing "> " or ">" gives false.
	 */
	private synchronized boolean GrabCommand(String Command,boolean writeToOutput , boolean isFirstCommand){
		try {
			if(writeToOutput && isFirstCommand && out!=null)  out.write("<");
			Log.debug("Grabbing ["+NE+"]>>"+Command);
		
			write(Command+";");
			
			  String tempStr = null;
	            byte[] tmp = new byte[1024];
	            
		   while (true)
	         {
	         	// available() avoids blocking, so the loop can sleep and recheck the connection
	         	// while the host is silent.
	         	if (is.available() > 0)
	         	{
	         		int i = is.read(tmp, 0, 1024);
	         		if (i >= 0)
	         		{
	         			tempStr = new String(tmp,0,i);
	         			if(writeToOutput && out!=null)  {
	         				out.write(tempStr);
	         				out.flush();
	         			}
	         			continue;
	         		}
	         	}
	         	// Only the most recent block is checked, so a prompt is recognized only when it
	         	// ends a block.
	         	if (tempStr != null )
	         		{
	            		if (tempStr.endsWith("<")) {
	            			return true;
	            		} else if (tempStr.endsWith("> ")){
	            			return false;
	            		} else if (tempStr.endsWith(">")){
	            			return false;
	            		}
	            	}
	         	try
	             {
	         		// nextInt(1000) gives a pause of 0 to 999 milliseconds between idle checks.
	         		sleepTime  =generator.nextInt(1000);
	         		Thread.sleep(sleepTime);
	             }
	             catch(Exception ee)
	             {
	            	 Log.debug("sleep exp "+ee);
	                   return false;
	             }
	             if ( !telnet.isConnected() ){
	            	 return false;
	             }   
	         }
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	   return false; 	
	}
	
	private synchronized boolean SendEscape(boolean writeToOutput){
		try {
			System.out.println("Send Escape....");
			// Character codes 4 and 27 are the ASCII EOT and ESC control characters, printed
			// together as one write.
			char[] esc = {4,27};
			ops.print(esc);
			ops.flush();
			InputStream lis=telnet.getInputStream();
			char ch;
			
			ch=(char) lis.read();
			
			while (true) {
				 if(writeToOutput && out!=null)  {
						out.write(ch);
						out.flush();
	 				}
				
				if(!telnet.isConnected() ) return false;
			
				if (ch=='<') return true;
				if (ch=='>') return false;
				
				ch=(char) lis.read();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	   return false; 	
	}

	/**
	 * Like SendEscape, but it also tracks lines. A line starting with "END" sends a carriage
	 * return and returns true, unless a '<' or '>' ends the read first.
	 */
	private synchronized boolean SendEscapeReadLine(boolean writeToOutput){
		try {
			System.out.println("Send Escape....");
			char[] esc = {4,27};
			ops.print(esc);
			ops.flush();
			InputStream lis=telnet.getInputStream();
			char ch;
			
			StringBuilder sb= new StringBuilder();

			ch=(char) lis.read();
			String Check = "";
			while (true) {
		    	if (ch==(char) -1) return false;
		    	if(writeToOutput && out!=null)  {
						out.write(ch);
						out.flush();
	 				}
				
				if(!telnet.isConnected() ) return false;
				
		    	if (ch=='\n'){
		    		Check = sb.toString();
		    		// The buffer is cleared before the check, so each line is tested on its own;
		    		// '\n' is never part of it.
		    		sb.setLength(0);
					if (Check.startsWith("END")){
						// println sends "\r" followed by the platform line separator.
						ops.println("\r");
						return true;
					}
				}
		    	else
				    sb.append(ch);

				
				if(!telnet.isConnected() ) return false;
				
				if (ch=='<') return true;
				if (ch=='>') return false;
				
				ch=(char) lis.read();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	   return false; 	
	}
	
	
	private synchronized boolean GrabCommandMasive(String Command,boolean writeToOutput, boolean isFirstCommand){
		try {
			char ch;
	
			if(writeToOutput && isFirstCommand && out!=null)  out.write("<");

			Log.debug("Grabbing ["+NE+"]->"+Command);
			System.out.println("Grabbing ["+NE+"]->"+Command);
			// The ';' is appended here, so callers in run pass commands without it.
			write(Command+";");
			ch=(char) is.read();
			
			while (true) {
				 if (ch==(char) -1) return false;
				 if(writeToOutput && out!=null)  {
						out.write(ch);
						out.flush();
	 				}
				
				if(!telnet.isConnected() ) return false;
			
				if (ch=='<') return true;
				if (ch=='>') return false;
				
				ch=(char) is.read();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	   return false; 	
	}

	//aploc: reads output until the "\>" prompt
	private synchronized boolean GrabCommandMasiveAploc(String Command,boolean writeToOutput){
		boolean candidatExit = false;
		// Holds the previous character; it starts as a character other than a backslash, so a '>'
		// arriving first does not count as the prompt.
		char buffer = 60;
		try {
			char ch;

			// Written whether or not writeToOutput is set; for "ls -l" the file gets a new line,
			// then "<ls:-l;", then a new line.
			out.write("\n<"+Command.replace(" ", ":")+";\n");
			
			Log.debug("Grabbing ["+NE+"]->"+Command);
			System.out.println("Grabbing ["+NE+"]->"+Command);
			// Sent without ';', unlike GrabCommandMasive.
			write(Command);
			ch=(char) is.read();
			
			while (true) {
				 if (ch==(char) -1) return false;
				 if(writeToOutput && out!=null)  {
						out.write(ch);
						out.flush();
	 				}
				
				if(!telnet.isConnected() ) return false;
			
				// Only a '>' directly after a backslash ends the read, so a lone '>' inside the
				// output does not stop it.
				if ((ch=='>') && (buffer == '\\'))
				{
					
					return true;
				}
				buffer = ch;
				
				ch=(char) is.read();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	   return false; 	
	}
	
	//mgrip:rnc=all, SQREP
	private synchronized boolean GrabCommandPerLine(String Command,boolean writeToOutput, boolean isFirstCommand){
		try {
			char ch;
			if(writeToOutput && isFirstCommand && out!=null)  out.write("<");

			Log.debug(">>>Grabbing ["+NE+"]>>"+Command);
			
			write(Command+";");
			ch=(char) is.read();
		    StringBuilder sb= new StringBuilder();
		    // Recreated on every call, so each call starts from an empty list and holds only that
		    // command's names.
		    SpecParam = new ArrayList<String>();
	    	
            String line;
            
			while (true) {
				if (ch==(char) -1) return false;
				if(writeToOutput && out!=null)  {
						out.write(ch);
						out.flush();
					}

				if (ch=='\n'){
					line=sb.toString();
					sb.setLength(0);
					// For "mgrip:rnc=all", a line such as "R12  x" adds "R12". A line starting
					// with a space, or whose first token is "RNC" in any case, is skipped.
					if (Command.trim().equalsIgnoreCase("mgrip:rnc=all"))
					{
						if (line.length() > 0 && line.charAt(0) != ' ')
						{
							String b[] = line.split("\\s+");
							if (b.length > 0 && b[0] != null &&
									b[0].startsWith("R") && ! b[0].equalsIgnoreCase("RNC"))
							{
								SpecParam.add(b[0]);
							}
						}	
					}else if (Command.toUpperCase().startsWith("SQREP")){
						// Only sets the flag; run sends the escape after this read has returned.
						if (line.startsWith("ORDERED")){
							sqRepResponse = true;
						}
					}
				}
				else
					sb.append(ch);

				if(!telnet.isConnected() ) return false;
			
				if (ch=='<') return true;
				if (ch=='>') return false;
				
				ch=(char) is.read();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	   return false; 	
	}
	
	private boolean isEqual(int c) throws IOException {
		// Consumes one character from the stream whether or not it matches.
		char ch = (char) is.read();
		if (ch == c) 
			return true;
		return false;
	}
	
	private synchronized void ProcessSpecialCommand(String Str, String command){
		
	}
	
	private void su(String password) {
		try {
			// Same wait-then-write order as the login in run: send "su", wait for "Password: ",
			// send the password, then wait for the prompt.
			write("su");
			readUntil("Password: ");
			write(password);
			readUntil(prompt);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//reads until the given pattern has been received
	private String readUntil(String pattern) {
		try {
			// Characters are collected until the text ends with the pattern; null is returned at
			// end of stream or on an exception.
			char lastChar = pattern.charAt(pattern.length() - 1);
			StringBuffer sb = new StringBuffer();
			char ch = (char) is.read();
			while (true) {
				if (ch==(char) -1) return null;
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
		}
		return null;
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
			// Any exception from disconnect is printed and ignored, so the finally block in run
			// can still decrement the tracker.
			telnet.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private static int NumericStringPort(String S)
	{
		try {
			// A missing or non-numeric port value falls back to 23, for example "x23" gives 23 and
			// "2300" gives 2300.
			return Integer.parseInt(S);
		}
		catch (Exception e)
		{
			return 23;
		}
	}

}
