/*
 * Reads a properties file (the first argument, else properties/config.cfg), then loads network
 * element lines from ne_list and command lines from command_list. It builds one output file name
 * from the optional midle_file_name and the current time. It then creates a fixed thread pool
 * sized by max_thread and submits one TelnetClientThreadESGSN per element, each sharing the
 * command list and file name. A ThreadTracker subclass is given the pool, the thread count and the
 * element count, and it shuts the pool down when its allThreadsHaveFinished callback runs.
 */
package id.co.selvitor.telnet.ericsson.executor;

import id.co.selvitor.telnet.common.ThreadTracker;
import id.co.selvitor.telnet.ericsson.TelnetClientThreadESGSN;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class TelnetGetEricssonSGSN {
    /**
     * Overwritten by main from max_thread before the pool is built, so the pool size and the
     * tracker's thread count always agree.
     */
    public static int maxThread = 1;
    private final ThreadTracker threadTracker;
    public final ExecutorService poolRef;

    private static final Logger Log = Logger.getLogger("GLOBAL");

    public TelnetGetEricssonSGSN(ThreadTracker threadTracker, ExecutorService poolRef) {
        this.poolRef = poolRef;
        this.threadTracker = threadTracker;
    }

    public static void main(String args[]) {
        try {
            Properties prop = new Properties();
            //loading config

            try {

                String config = null;

                if (args.length >= 1) {
                    config = args[0];
                } else {
                    config = "properties/config.cfg";
                }

                FileInputStream configFile = new FileInputStream(config);
                prop.load(configFile);
                configFile.close();

            } catch (IOException e) {
                System.err.println("Hey, no config.cfg file at properties?");

                System.exit(1);
            }
            // With midle_file_name "sgsn", the name is "sgsn_" plus the formatted time plus
            // ".txt". Without that property, both the prefix and the underscore are dropped.
            String LastFileName = ((prop.getProperty("midle_file_name") == null ? "" : prop.getProperty("midle_file_name") + "_")) + convertDate(prop.getProperty("time_format")) + ".txt";

            maxThread = NumericString((prop.getProperty("max_thread")));

            //Network Element List
            File fileNE = new File(prop.getProperty("ne_list"));
            FileReader readerNE = new FileReader(fileNE);
            ArrayList<String> NE = new ArrayList<String>();
            if (fileNE != null && readerNE != null) {
                String StrLine;
                BufferedReader inNE = new BufferedReader(readerNE);
                while ((StrLine = inNE.readLine()) != null) {
                    // Blank lines are skipped. The "#" check is made before trimming, so an
                    // indented comment line is still kept. A line without "|IP" is skipped.
                    if (!"".equalsIgnoreCase(StrLine.trim()) && !StrLine.startsWith("#") && StrLine.trim().split("\\|").length > 1) {
                        NE.add(StrLine.trim());
                    }
                }
                inNE.close();
            } else {
                System.err.println("No ne_list found!!");
                System.exit(1);
            }

            readerNE.close();

            //Command List
            File fileCommand = new File(prop.getProperty("command_list"));
            FileReader readerCommand = new FileReader(fileCommand);
            ArrayList<String> Command = new ArrayList<String>();
            if (fileCommand != null && readerCommand != null) {
                String StrLine;
                BufferedReader inCommand = new BufferedReader(readerCommand);
                while ((StrLine = inCommand.readLine()) != null) {
                    // Unlike the element list, no field count is required, so any non-blank line
                    // that does not start with "#" becomes a command.
                    if (!"".equalsIgnoreCase(StrLine.trim()) && !StrLine.startsWith("#")) {
                        Command.add(StrLine.trim());
                    }
                }
                inCommand.close();
            } else {
                System.err.println("No command_list found!!");
                System.exit(1);
            }

            readerCommand.close();

            Log.debug("Grabber Started..");

            // The pool is created only after both lists are read, so an unreadable list file
            // aborts the run before any thread starts.
            final ExecutorService pool = Executors.newFixedThreadPool(maxThread);

            ThreadTracker threadTracker = new ThreadTracker() {
                @Override
                public void allThreadsHaveFinished() {
                    Log.debug("Grabber Has Finished..");
                    this.getPool().shutdown();
                }
            };
            threadTracker.setMaxthread(maxThread);
            // An empty element list still records a count of 1, so the tracker never holds zero.
            if (NE.size()>=1)
                threadTracker.setCountNE(NE.size());
            else
                threadTracker.setCountNE(1);

            threadTracker.setPool(pool);

            TelnetGetEricssonSGSN tGet = new TelnetGetEricssonSGSN(threadTracker,pool);

            // execute only submits tasks, so main can return while pool threads are still working.
            // The pool stops only through the tracker callback.
            tGet.execute(threadTracker,prop,NE,Command,LastFileName);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void execute(ThreadTracker threadTracker, Properties prop, ArrayList<String> NE, ArrayList<String> Command, String LastFileName) {
        for (String ne : NE) {
            //ne --> SGSNCODE|SGSNIP
            String[] splitted = ne.split("\\|");
            String sgsnNe = splitted[0];
            String sgsnIP = splitted[1];
            TelnetClientThreadESGSN thread = new TelnetClientThreadESGSN(threadTracker,prop,sgsnNe,sgsnIP,Command,LastFileName);
            poolRef.execute(thread);

        }
    }

    /**
     * Null, blank or non-integer text gives 1. For example, "4" gives 4 and "four" gives 1.
     */
    protected static int NumericString(String S) {
        try {
            return Integer.parseInt(S);
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * A missing time_format (null) or an invalid pattern makes the constructor throw. The catch
     * then falls back to the 14-digit yyyyMMddHHmmss form.
     */
    private static String convertDate(String val) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(val);
            return sdf.format(new Date());
        } catch (Exception e) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            return sdf.format(new Date());
        }
    }
}
