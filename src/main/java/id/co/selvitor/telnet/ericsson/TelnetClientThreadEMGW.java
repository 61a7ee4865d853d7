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

/**
 * One thread per NE: logs on over telnet, opens amos for the NE and appends the command replies to
 * a per-NE file.
 */
public class TelnetClientThreadEMGW extends Thread {

	private ThreadTracker threadTracker;
	
	private Properties prop;
	
	private InputStream is;
	private PrintStream ops;
	
	private FileWriter out = null;
	@SuppressWarnings("unused")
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

	public TelnetClientThreadEMGW(ThreadTracker threadTracker, Properties prop, String NE, ArrayList<String> Command, String LastFileName) {
		super();
		this.threadTracker = threadTracker;
		this.prop = prop;
		this.username = prop.getProperty("username");
		this.password = prop.getProperty("password");
		this.host = prop.getProperty("host");
		this.port = NumericStringPort(prop.getProperty("port"));
		this.NE = NE;
		// With log_dir "logs", NE "N1" and LastFileName "a.txt" this gives "logs/N1_a.txt";
		// without log_dir the whole name is empty.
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
		// The counter was raised above; the finally block always lowers it, so every exit path
		// stays balanced.
		long start = System.currentTimeMillis();
		try {
			// Open the output file, then connect to the server
			try {
				out = new FileWriter(FileName,true);
			} catch (IOException ee) {
				System.err.println("Can't write output file! Check config please!");
		        // Exits the whole JVM, stopping the other NE threads as well.
		        System.exit(1);
			}
			telnet.connect(host, port);
			// Get input and output stream references
			is = telnet.getInputStream();
			ops = new PrintStream(telnet.getOutputStream());
			// Initialize buffered reader
			br = new BufferedReader(new InputStreamReader(is));
			
			// Log the user on
			readUntil("login: ", false);
			write(username);
			readUntil("Password: ", false);
			write(password);
			readUntil(prompt+" ", false);
			
			Log.debug("Gotcha.. Login for Grabbing ["+NE+"] OK!!");
			
			//grabbing process
			write("amos "+NE+";");
			// True once one line holds both the NE name and "> "; "Cannot connect to MO service"
			// gives false.
			if(this.readUntil(this.NE, "> ", true, null, null)){
				Log.debug("["+NE+"] Amos-ing OK");
				//do lt
				this.readUntil(this.NE, "> ", true, this.NE+"> ", "lt all");
				//grab parameter
				this.readUntil(this.NE, "> ", true, this.NE+"> ", "get 0");
				this.readUntil(this.NE, "> ", true, this.NE+"> ", "get 1");
				this.readUntil(this.NE, "> ", true, this.NE+"> ", "get mtp3bspitu");
			    //disconnect after done
				this.disconnect();
			}else{
				Log.error("Cannot amos-ing "+NE);
			}
		} catch (Exception e) {
	        e.printStackTrace();
	    }
	    finally{
	    	if(out != null){
				try {out.close();} catch (IOException e) {}
			}
	    	// Also reached after the disconnect above; the isConnected check makes the second call
	    	// a no-op.
	    	disconnect();
	    	Log.debug("Finish ["+ NE + "] " + (System.currentTimeMillis()-start));
	    	//decrement number of active threads
			this.threadTracker.decreaseCounter();
	    }
    }
	
	/**
	 * Blocks until the received text ends with pattern; only the end of the stream or an exception
	 * ends it early, with false.
	 */
	private boolean readUntil(String pattern, boolean writeToOutput){

		try{
			
			StringBuffer sb = new StringBuffer();
	        char ch = (char)is.read();
	        while (true){
	        	if(ch == (char)-1){
	        		return false;
	        	}
	        	if(writeToOutput && (out != null)){
	            	out.write(ch);
	            	out.flush();
	            }
	        	sb.append(ch);
	            if (sb.toString().endsWith(pattern)){
	            	return true;
	            }
	            ch = (char)is.read();
	        }
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Builds text line by line. A converted control character stays inside the line, so a '\r'
	 * never completes it. Each line ended by '\n' goes to the file unless it contains "- AMOS -".
	 * With NE "N1", the bare line "N1> " is a match. The end of the stream gives false.
	 */
	private boolean readUntil(String pattern1, String pattern2, boolean writeToOutput, String prompt, String command){
		try{
			Log.debug("["+NE+"]==>"+command);
			StringBuffer sb = new StringBuffer();
			//echo the prompt to the output
			if(prompt != null){
				// out is never null here: run exits the process when it cannot be opened.
				out.write("\n"+prompt);
            	out.flush();
			}
			
			if(command != null){
				write(command);
			}

			char ch = (char)is.read();
	        while (true){
	        	if(ch == (char)-1){
	        		return false;
	        	}
	        	if(ch != '\n'){
	        		//non-ASCII is dropped, control characters become line breaks
	            	if(ch <= 127){
		            	if(ch <= 31){
		            		ch='\n';
		            	}
		            	sb.append(ch);
	            	}
	            }else{
	            	if(writeToOutput && (out != null) && !sb.toString().contains("- AMOS -")){
	            		out.write(sb.toString()+"\n");
	            		out.flush();
	            	}
	            	sb.setLength(0);
	            }

	            if (sb.toString().contains(pattern1) && sb.toString().contains(pattern2)){
	            	return true;
	            }else if(sb.toString().contains("Cannot connect to MO service")){
	            	return false;
	            }
	            ch = (char)is.read();
	        }
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
	}
	
	private boolean isValidChar(char c){
		if( ((c>='A') && (c<='Z')) || ((c>='a') && (c<='z')) || ((c>='0') && (c<='9')) || 
		(c=='\n') || (c=='\r') || (c==' ') || (c=='\t') || (c=='>') || (c=='<') || (c=='=') ||
		(c=='_') || (c=='-') || (c==':') || (c=='/') || (c=='\\') || (c=='.') || (c=='*') || 
		(c=='[') || (c==']') || (c=='{') || (c=='}') || (c=='!') || (c=='@') || (c=='#') || 
		(c=='$') || (c=='%') || (c=='^') || (c=='&') || (c=='(') || (c==')') || (c=='|') ){
			return true;
		}else{
			return false;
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
			if(telnet.isConnected()){
				telnet.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
    * Parses the port number, falling back to 23 when it is not numeric.
    */
    private static int NumericStringPort(String S){
		// A null port also lands in the fallback, since parseInt throws on null.
		try {  
			  return Integer.parseInt(S);  
		  } catch (Exception e) {  
			  return 23;
	    }
	}
}
