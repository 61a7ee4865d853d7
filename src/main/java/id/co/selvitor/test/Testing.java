/*
 * Splits a sample line on runs of whitespace and prints each of its four fields on its own line.
 */
package id.co.selvitor.test;

public class Testing {
    public static void main(String[] args){
        String line = "RNSMD2   510-10-704    TRSMD2O  TRSMD2I";
        String[] parts = line.split("\\s+");
        for (String item : parts)
            System.out.println(item);
    }
}
