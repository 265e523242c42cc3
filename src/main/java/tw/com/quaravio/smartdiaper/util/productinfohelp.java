/*
 * Returns names, passwords and the firmware password, all fetched from native methods in the
 * library "sd", plus a fixed service address.
 */
package tw.com.quaravio.smartdiaper.util;

public class productinfohelp {
    static {
        // Runs once, when the class is first initialized; a missing library fails there.
        System.loadLibrary("sd");
    }

    public String nameProd() {
        return n1p();
    }

    public String nameDebug() {
        return n1d();
    }

    public String passwordProd() {
        return p();
    }

    public String passwordDebug() {
        return d();
    }

    public String domain(){
        return "https://app.example/parse" ;
    }

    public String firmwarePassword(){
        return fw1();
    }

    public native String fw1();
    public native String n1d();
    public native String n1p();
    public native String p();
    public native String d();
    public native String dn1();

    public native String inout(String text);
}
