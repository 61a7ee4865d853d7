package id.co.selvitor.telnet.ericsson;

import java.io.InputStream;
import java.io.InputStreamReader;

public class telnetStreamReader extends InputStreamReader{
    
    /**
     * Only passes the input stream on to InputStreamReader and adds nothing else.
     */
    public telnetStreamReader(InputStream reader){
        super(reader);
    }
}
