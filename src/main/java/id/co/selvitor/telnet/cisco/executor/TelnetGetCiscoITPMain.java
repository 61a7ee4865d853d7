/*
 * Loads properties/CiscoConfig.cfg and builds an output file name from the time. It reads the file
 * named by ne_list into an ordered list of trimmed, non-blank lines. The properties, the list and
 * the name then go to one runner: the gateway client when gateway_host is set, otherwise the
 * direct client. Exceptions after the config load reach the final catch and are printed.
 */
package id.co.selvitor.telnet.cisco.executor;

import id.co.selvitor.telnet.cisco.TelnetClientCiscoITP;
import id.co.selvitor.telnet.cisco.TelnetClientCiscoITPDirect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

public class TelnetGetCiscoITPMain {
	
	private static final Logger Log = Logger.getLogger("GLOBAL");

	public static void main(String[] args) {
		try {
			//PROPERTIES READER
			Properties prop = new Properties();
			try {
				FileInputStream configFile = new FileInputStream("properties/CiscoConfig.cfg");
				prop.load(configFile);
				configFile.close();
			} catch (IOException e) {
				System.err.println("Hey, no properties/CiscoConfig.cfg file at properties?");
				System.exit(1);
			}
			//build output file name
			String LastFileName = 
			((prop.getProperty("midle_file_name") == null) ? (""): (prop.getProperty("midle_file_name") + "_"))
			+ convertDate(prop.getProperty("time_format")) + ".txt";
			
			//read NE list
			File fileNE = new File(prop.getProperty("ne_list"));
			// A missing ne_list key makes new File throw NullPointerException, and an absent file
			// makes FileReader throw; either ends in the outer catch.
			FileReader readerNE = new FileReader(fileNE);
			ArrayList<String> NE = new ArrayList<String>();
			if((fileNE != null) && (readerNE != null)){
				BufferedReader inNE = new BufferedReader(readerNE);
				String StrLine;
				
				while ((StrLine = inNE.readLine()) != null) {
					// Whitespace-only lines are skipped; duplicates are kept.
					if(!"".equalsIgnoreCase(StrLine.trim())){
						NE.add(StrLine.trim());
					}
				}
				inNE.close();
			}else{
				System.err.println("No ne_list found!!");
				System.exit(1);
			}
			readerNE.close();
					
			Log.debug("Grabber Started..");
			// With gateway_host set, each NE is reached through the CWNCM/ACS gateway.
			if (prop.getProperty("gateway_host") != null) {
				new TelnetClientCiscoITP(prop, NE, LastFileName).RunITPCisco();
				return;
			}
			TelnetClientCiscoITPDirect itpCisco = new TelnetClientCiscoITPDirect(prop, NE, LastFileName);
			itpCisco.RunITPCisco();

		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Formats the current time with the given pattern; a null or invalid pattern throws, and the
	 * fallback yyyyMMddHHmmss gives a 14-digit stamp. With midle_file_name set to itp, the file
	 * name is itp_ then the stamp then .txt; without it, just the stamp and .txt.
	 */
	private static String convertDate(String val){
		SimpleDateFormat sdf;
		try{
			sdf = new SimpleDateFormat(val);
			return sdf.format(new Date());
		}catch (Exception e) {
			sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			return sdf.format(new Date());
		}
	}

}
