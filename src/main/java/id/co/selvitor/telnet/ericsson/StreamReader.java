package id.co.selvitor.telnet.ericsson;

import java.io.InputStream;

/**
 * Keeps the input stream that telnetStreamReader passes on.
 */
public class StreamReader {

    protected InputStream reader;

    public StreamReader(InputStream reader){
        this.reader = reader;
    }
}
