package id.co.selvitor.telnet.ericsson;

import java.io.InputStream;

public class telnetStreamReader extends StreamReader{
    
    /**
     * Only passes the input stream on to StreamReader and adds nothing else.
     */
    public telnetStreamReader(InputStream reader){
        super(reader);
    }
}
