/*
 * Runs one telnet session per thread for a single NE: it logs into the configured host, opens the
 * NE with eaw, then sends IOEXP, each configured command and exit, appending the echoed text to a
 * per-NE file. The grab methods send a command plus ';' and read until '<' (success) or '>'
 * (failure). Call order matters: mgrip:rnc=all must be grabbed before its mgmap:rnc= commands
 * because it fills SpecParam. The shared ThreadTracker is incremented on start and decremented in
 * the finally block.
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

public class TelnetClientThreadEMSC extends Thread {

	private ThreadTracker threadTracker;
	
	private Properties prop;
	
	private InputStream is;
	private PrintStream ops;
	
	private FileWriter out = null;
	
	private TelnetClient telnet = new TelnetClient();
	
	private String username;
	private String host;
	private String password;
	private String NE;
	private String FileName;
	
	private int port;

	private final String prompt = ">";
	/**
	 * Random pause of 0 to 999 ms, chosen on each idle poll in GrabCommand.
	 */
	private int sleepTime;
	
	private static Random generator = new Random();
	
	/**
	 * RNC names collected by GrabCommandPerLine; each call assigns a new list, so mgmap runs only
	 * for names from the latest listing.
	 */
	private ArrayList<String> SpecParam;
	private ArrayList<String> Command;
	private static final Logger Log = Logger.getLogger("GLOBAL");

	public TelnetClientThreadEMSC(ThreadTracker threadTracker, Properties prop, String NE, ArrayList<String> Command, String LastFileName) {
		super();
		this.threadTracker = threadTracker;
		this.prop = prop;
		this.username = prop.getProperty("username");
		this.password = prop.getProperty("password");
		this.host = prop.getProperty("host");
		this.port = NumericStringPort(prop.getProperty("port"));
		this.NE = NE;
		// With log_dir logs, NE MSC1 and LastFileName x.txt, this is logs/MSC1_x.txt; without
		// log_dir it is empty, so opening the writer fails and the process exits.
		this.FileName = ((prop.getProperty("log_dir") == null)?(""):(prop.getProperty("log_dir")+"/"+NE)+"_"+LastFileName);
		this.Command = Command;
	}
	
	public String getNE(){
		return NE;
	}
	
	@Override
	public void run(){
		//increment number of active threads
		this.threadTracker.incrementCounter();
		long start = System.currentTimeMillis();
		try {
			// Open the output file, then connect to the server
			try {
				out = new FileWriter(FileName,true);
			} catch (IOException ee) {
				System.err.println("Can't write output file! Check config please!");
		        System.exit(1);
			}
			telnet.connect(host, port);
			// Get input and output stream references
			is = telnet.getInputStream();
			ops = new PrintStream(telnet.getOutputStream());
			
			// Log the user on
			readUntil("login: ");
			write(username);
			readUntil("Password: ");
			write(password);
			readUntil(prompt);
			
			Log.debug("Gotcha.. Login for Grabbing ["+NE+"] OK!!");
			
			//grabbing process
			if(this.GrabCommandMasive("eaw "+NE,false, false)){
				Log.debug("eaw ["+ NE +"] Suceessed");
				// isFirstCommand writes a '<' first, putting into the file the '<' that ended the
				// unrecorded eaw exchange.
				this.GrabCommandMasive("IOEXP", true, true);
				
				for(String command:this.Command){
					if(command.trim().equalsIgnoreCase("mgrip:rnc=all")){
						// Grabbed per line to collect RNC names; each collected name then gets its
						// own mgmap:rnc= command.
						this.GrabCommandPerLine(command, true, false);
						for(String param:this.SpecParam){
							this.GrabCommandMasive("mgmap:rnc="+param, true, false);
						}
					}else{
						this.GrabCommandMasive(command, true, false);
					}
				}
				//do exit
				this.GrabCommandMasive("exit", true, false);
			}else{
				Log.error("Cannot eaw "+NE);
			}
			
		} catch (Exception e) {
	        e.printStackTrace();
	    }
	    finally{
	    	// Reached after normal completion or an exception, so the tracker count still drops
	    	// when a grab fails.
	    	if(out != null){
				try {out.close();} catch (IOException e) {}
			}
	    	disconnect();
	    	Log.debug("Finish ["+ NE + "] " + (System.currentTimeMillis()-start));
	    	//decrement number of active threads
			this.threadTracker.decreaseCounter();
	    }
    }
	
	/**
	 * Polls instead of blocking: while bytes are available it reads up to 1024 at a time and
	 * writes each chunk. When idle it checks only the last chunk: ending in '<' gives true, and
	 * ending in '>' or '> ' gives false. Otherwise it sleeps a random time and gives false once
	 * the connection is gone.
	 */
	private synchronized boolean GrabCommand(String Command, boolean writeToOutput, boolean isFirstCommand){
		try{
			
			if(writeToOutput && isFirstCommand && (out != null)){
				out.write("<");
			}
			Log.debug("Grabbing ["+this.NE+"]>>"+Command);
			
			write(Command+";");
			
			String tempStr = null;
			byte[] tmp = new byte[1024];
			
			while(true){
				
				if((is.available()) > 0){
					 int i = is.read(tmp, 0, 1024);
		            	if (i>=0){
		    	        tempStr = new String(tmp, 0, i);
		    	        if(writeToOutput && (out != null)){
							out.write(tempStr);
			            	out.flush();
						}
		    	        continue;
		            	}
				}
					
				if((tempStr != null)){
					if(tempStr.endsWith("<")){
						return true;
					}else if(tempStr.endsWith("> ")){
						return false;
					}else if(tempStr.endsWith(">")){
						return false;
					}
				}
				try{
					sleepTime = generator.nextInt(1000);
					Thread.sleep(sleepTime);
					
			    } catch (Exception ee) {
			    	Log.debug("sleep exp "+ee);
			    	return false;
			    }
				if(!telnet.isConnected()){
					return false;
				}
	            
	        }
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
	}
	
	/**
	 * Prints the two characters '^' and '[' with no line ending, then reads until '<' (true) or
	 * '>' (false), recording each character when asked.
	 */
	private synchronized boolean SendEscape(boolean writeToOutput){
		try{
			//send escape
			ops.print("^[");
			
			char ch = (char)is.read();
	        while (true){
	        	if(writeToOutput && (out != null)){
	            	out.write(ch);
	            	out.flush();
	            }
	            
	        	if(!telnet.isConnected()){
	    			return false;
	    		}
	            
	            if(ch=='<'){
	            	return true;
	            }else if(ch=='>'){
	            	return false;
	            }
	            ch = (char)is.read();
	        }
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
	}
	
	/**
	 * Sends Command, ';' and a line separator. Each received character is written before it is
	 * tested, so the closing '<' or '>' lands in the file. Returns false on '>', end of stream,
	 * disconnect or exception.
	 */
	private synchronized boolean GrabCommandMasive(String Command, boolean writeToOutput, boolean isFirstCommand){
		try{
			
			if(writeToOutput && isFirstCommand && (out != null)){
				out.write("<");
			}
			Log.debug("Grabbing ["+this.NE+"]->"+Command);
			
			write(Command+";");
			
			char ch = (char)is.read();
	        while (true){
	        	if(ch == (char)-1){
	        		return false;
	        	}
	        	if(writeToOutput && (out != null)){
	            	out.write(ch);
	            	out.flush();
	            }
	            
	        	if(!telnet.isConnected()){
	    			return false;
	    		}
	            
	            if(ch=='<'){
	            	return true;
	            }else if(ch=='>'){
	            	return false;
	            }
	            ch = (char)is.read();
	        }
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
	}
	
	/**
	 * Same read loop as GrabCommandMasive, but it also splits the text into lines at '\n' and, for
	 * mgrip:rnc=all, fills SpecParam from the listing.
	 */
	private synchronized boolean GrabCommandPerLine(String Command, boolean writeToOutput, boolean isFirstCommand){
		try{
			
			if(writeToOutput && isFirstCommand && (out != null)){
				out.write("<");
			}
			Log.debug(">>>Grabbing ["+this.NE+"]>>"+Command);
			
			write(Command+";");
			
			char ch = (char)is.read();
			StringBuilder sb = new StringBuilder();
			SpecParam = new ArrayList<String>();
	        while (true){
	        	if(ch == (char)-1){
	        		return false;
	        	}
	        	if(writeToOutput && (out != null)){
	            	out.write(ch);
	            	out.flush();
	            }
	            
	            if(ch=='\n'){
	            	String line = sb.toString();
	            	sb.setLength(0);
	            	String b[];
	            	//collect RNC names from the first column of the listing
	            	if(Command.trim().equalsIgnoreCase("mgrip:rnc=all") && (line.length()>0)){
	            		// Only unindented lines count. A line such as "R12 ACTIVE" splits into
	            		// R12, which is kept; the header word RNC and indented lines are skipped.
	            		if(line.charAt(0)!=' '){
	            			b = line.split("\\s+");
	            			if((b.length>0) && (b[0] != null) && b[0].startsWith("R") && !b[0].equalsIgnoreCase("RNC")){
	            				this.SpecParam.add(b[0]);
	            			}
	            		}
	            	}
	            }else{
	            	sb.append(ch);
	            }
	            
	            if(!telnet.isConnected()){
	    			return false;
	    		}
	            
	            if(ch=='<'){
	            	return true;
	            }else if(ch=='>'){
	            	return false;
	            }
	            ch = (char)is.read();
	        }
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
	}
	
	private boolean isEqual(int c) throws IOException{
		if(((char)is.read()) == c){
			return true;
		}
		return false;
	}
	
	private synchronized void ProcessSpecialCommand(String Str, String command){
	}
	
	/**
	 * Switches user: sends su, waits for the password prompt, sends the password and waits for the
	 * next '>'.
	 */
	private void su(String password){
		try {
			write("su");
			readUntil("Password: ");
			write(password);
			readUntil(prompt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Returns all text read up to and including the pattern, or null at end of stream or on error.
	 */
	private String readUntil(String pattern){
		try{
			// The buffer is checked with endsWith only when the newest character equals the
			// pattern's last one, avoiding a string copy per character; an empty pattern makes
			// charAt throw, which returns null.
			char lastChar = pattern.charAt(pattern.length() - 1);
			StringBuffer sb = new StringBuffer();
	        char ch = (char)is.read();
	        while (true){
	        	if(ch == (char)-1){
	        		return null;
	        	}
	        	sb.append(ch);
	            if (ch == lastChar){
	                if (sb.toString().endsWith(pattern))
	                {
	                    return sb.toString();
	                }
	            }
	            ch = (char)is.read();
	        }
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private void write(String value){
		try{
			ops.println(value);
			ops.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Disconnect the telnet session.
	 */
	private void disconnect(){
		try{
			// Exceptions are printed and swallowed, so the finally block in run still reaches the
			// counter decrement.
			telnet.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
    * Parses the port number, falling back to 23 when it is not numeric.
    */
    private static int NumericStringPort(String S){
		try {  
			  return Integer.parseInt(S);  
		  } catch (Exception e) {  
			  return 23;
	    }
	}
}
