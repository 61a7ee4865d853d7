/*
 * Connects to a host over telnet, logs in, and saves the output of MML command sessions for one
 * network element, named by NE, to an output file opened in append mode. After "eaw" for that
 * element it runs IOEXP and APLOC. It then lists CP/BC names with "cpls", which GrabCommandPerLine
 * stores in SpecParam. For each name it enters the CP/BC with "mml -cp", runs every configured
 * command and exits. Before the next name it runs "eaw" and "APLOC" again. The Grab methods all
 * read the shared telnet stream one character at a time, copying it to the file until a prompt
 * character marks the end.
 */
package id.co.selvitor.telnet.ericsson;

import id.co.selvitor.telnet.common.ThreadTracker;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.net.telnet.TelnetClient;
import org.apache.log4j.Logger;

public class TelnetClientThreadEMSCBC extends Thread {
	private ThreadTracker threadTracker;
	private Properties prop;
	private InputStream is;
	private PrintStream ops;
	/**
	 * Opened in run and closed in its finally block; each Grab method checks it for null before
	 * writing.
	 */
	private FileWriter out=null;
	private TelnetClient telnet= new TelnetClient();
	private String username, host, password,NE,FileName;
	private int port;
	private final String prompt=">";
	/**
	 * Only filled while "cpls" output is parsed, so it stays empty and the CP/BC loop does nothing
	 * if that output has no matching lines.
	 */
	private ArrayList<String> SpecParam = new ArrayList<String>();
	private ArrayList<String> Command;	
	private static final Logger Log = Logger.getLogger("GLOBAL");

	public TelnetClientThreadEMSCBC (ThreadTracker threadTracker, Properties prop, String NE, ArrayList<String> Command,String LastFileName)
	{
		this.threadTracker = threadTracker;
		this.prop = prop;
		this.username= prop.getProperty("username");
		this.password= prop.getProperty("password");
		this.host= prop.getProperty("host");
		// For example "2323" gives 2323, while a missing or non-numeric value such as "abc" gives
		// the telnet default 23.
		this.port=NumericStringPort(prop.getProperty("port"));
		this.NE= NE;
		// With log_dir "/logs", NE "MSC1" and LastFileName "a.txt" this gives "/logs/MSC1_a.txt";
		// without log_dir the name is empty.
		this.FileName=(prop.getProperty("log_dir")==null ? "":prop.getProperty("log_dir")+"/"+NE+"_"+LastFileName);
		this.Command=Command;
	}
	
	@Override
	public void run() {
		// Paired with decreaseCounter in the finally block, so the tracker is decremented however
		// run ends.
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
			// Each write must wait for its prompt, or the username or password could be sent
			// before the host asks for it.
			readUntil("login: ");
			write(username);
			readUntil("Password: ");
			write(password);
			readUntil(prompt);
			Log.debug("Gotcha.. Login for Grabbing ["+NE+"] OK!!");
			
			// Output is not written to the file here; true means a '<' arrived before any '>'.
			if (GrabCommandMasive("eaw "+NE+";",false,false)){
				Log.debug("eaw ["+NE+"] Suceessed");
				
				//IOEXP (with writeFile)
				GrabCommandMasive("IOEXP;",true,true);
				
				//START APLOC INVENTORY!!
				if (!GrabCommandMasive("APLOC;",true,false)){
										
					//APLOC OK -> cpls/cpgls per line, then for each CP/BC: mml -cp and run the configured commands
					GrabCommandPerLine("cpls",true,false);
					GrabCommandPerLine("cpgls",true,false);
					
					// Counts the names handled so far, so the last one in SpecParam can be
					// detected.
					int iterator=0;
					if (SpecParam !=null){
						Log.debug("["+NE+"] "+SpecParam);
						for (String par: SpecParam){	
							iterator++;	
							Log.debug("Grabbing BLADE CLUSTER ["+NE+"] CP/BC: "+par);
							// Sent without a trailing ';'.
							if (GrabCommandMasive("mml -cp "+par,true,false)){
								
								for (String command:Command){
									GrabCommandMasive(command+";",true,false);
								}
								
					            // For names A and B: after A, a successful exit re-enters eaw and
					            // APLOC. After B, iterator equals the size and the loop breaks
					            // whatever exit returned. An exit that fails before the last name
					            // disconnects instead.
					            if (GrabCommandUntilChar("exit;",true,false,'>') && iterator!=SpecParam.size())
								{
				            		//dengan eaw and aploc
					            	GrabCommandMasive("eaw "+NE+";",true,false);
					            	GrabCommandMasive("APLOC;",true,false);
								}
					            else if (iterator==SpecParam.size())
				                {
				                	Log.debug("Last ["+NE+"]"+"[BC/CP:"+par+"] "+(System.currentTimeMillis()-start));
				                	break;
				                }	
								else
					            {
									Log.error("["+NE+"]"+"[BC/CP:"+par+"] ERROR EXIT TO ENTERING NEW CP/BC");
					            	disconnect();	            			
					            	break;
					            }	
							}
							else{
								Log.error("Cannot enter to CP/BC: "+par);
							}
						}
					}
					// Runs after the loop ends normally or by break, even if the connection was
					// dropped on the error path.
					GrabCommandMasive("exit;",true,false);

				}
				else
				{
					Log.error("Error APLOC-ing ["+NE+"]");
				}
			}
			else{
				Log.error("Cannot eaw "+NE);
				
			}
						
		} catch (Exception e) {e.printStackTrace();}
		finally{
			// Errors on close are ignored so the disconnect and counter decrement below still run.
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
	
	//reads output until the given char (true) or disconnect (false)
	private synchronized boolean GrabCommandUntilChar(String Command,boolean writeToOutput , boolean isFirstCommand, char patrn){
		// Unlike GrabCommandMasive, '<' and '>' do not end the read unless one is the given
		// character.
		try {
			char ch;
	
			if(writeToOutput && isFirstCommand && out!=null)  out.write("<");

			Log.debug("Grabbing ["+NE+"]->"+Command);
			
			if (Command!=null) write(Command);
			ch=(char) is.read();
			
			while (true) {
				 if (ch==(char) -1) return false;
				 if(writeToOutput && out!=null)  {
						out.write(ch);
						out.flush();
	 				}
				
				if(!telnet.isConnected() ) return false;
			
				// The matching character is written to the file before returning, so the file
				// keeps the full prompt.
				if (ch==patrn) return true;
				
				ch=(char) is.read();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	   return false; 	
	}
	
	//reads output until '<' (true) or '>' (false)
	private synchronized boolean GrabCommandMasive(String Command,boolean writeToOutput, boolean isFirstCommand){
		// Whichever of '<' or '>' arrives first ends the read, so the boolean depends on which
		// prompt the host sends.
		try {
			char ch;
	
			// The "<" goes before the echoed output, so the file shows where this command's block
			// begins.
			if(writeToOutput && isFirstCommand && out!=null)  out.write("<");

			Log.debug("Grabbing ["+NE+"]->"+Command);
			
			// A null Command sends nothing and only reads the pending output.
			if (Command!=null) write(Command);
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

	
	//cpls, cpgls
	private synchronized boolean GrabCommandPerLine(String Command,boolean writeToOutput, boolean isFirstCommand){
		try {
			char ch;
			if(writeToOutput && isFirstCommand && out!=null)  out.write("<");

			Log.debug("Grabbing ["+NE+"]>>"+Command);
			
			write(Command);
			ch=(char) is.read();
			String line;
			StringBuilder sb= new StringBuilder();
			
			while (true) {
				if (ch==(char) -1) return false;
				if(writeToOutput && out!=null)  {
						out.write(ch);
						out.flush();
					}

				// end of line
				if (ch=='\n'){
					line=sb.toString();
					// A line such as "  CP1   BC0" splits into "", "CP1" and "BC0", so CP1 and BC0
					// are added. Lines containing IDENTIFICATION or ALIAS are skipped as header
					// lines.
					if ( Command.equalsIgnoreCase("cpls") && line.contains(" ") && !line.contains("IDENTIFICATION") && !line.contains("ALIAS")
						 && (line.contains("CP") || line.contains("BC"))
					
						){
					String []Array=line.split("\\s+");
						for (int i=0; i < Array.length; i++) { 
							// trim also removes a trailing '\r', which would otherwise stay on the
							// last token of the line.
							if (Array[i].trim().startsWith("BC") || Array[i].trim().startsWith("CP")){
								SpecParam.add(Array[i].trim());
							}
						}
					}
					
					// The '\n' itself is not added to the buffer, so each line is parsed without
					// it.
					sb.setLength(0);
				}
				else sb.append(ch);
												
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
	
	//reads until the given pattern has been received
	private String readUntil(String pattern) {
		try {
			// The full endsWith test only runs when the last character of the pattern arrives,
			// which avoids rebuilding the string on every character.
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
			// println adds the platform line separator, which ends the command line.
			ops.println(value);
			ops.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void disconnect() {
		try {
			// Checked first so that a session already closed by the error path in run is not
			// disconnected a second time.
			if (telnet.isConnected())
			{	telnet.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private static int NumericStringPort(String S)
	{
		try {
			return Integer.parseInt(S);
		}
		catch (Exception e)
		{
			return 23;
		}
	}

}
