package tw.com.quaravio.smartdiaper;

import android.app.Application;
import android.content.Intent;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.parse.Parse;

import tw.com.quaravio.smartdiaper.util.productinfohelp;

/**
 * The app: icon fonts, the Parse backend, and whether a screen of the app is in the foreground.
 */
public class DiaperApplication extends Application
{
    /**
     * A run may point the app at another Parse server (e.g. one on this machine) with this
     * system property; without it the server is productinfohelp's domain().
     */
    public static final String PARSE_SERVER_PROPERTY = "smartdiaper.parse.server";

    private static DiaperApplication instance;
    private boolean foreground = false;

    public static DiaperApplication getInstance()
    {
        return instance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;

        Iconify.with(new FontAwesomeModule());

        productinfohelp info = new productinfohelp();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(info.nameProd())
                .clientKey(info.passwordProd())
                .server(System.getProperty(PARSE_SERVER_PROPERTY, info.domain()))
                .build());
    }

    /**
     * Sends a broadcast that only this app's receivers get.
     */
    public static void sendInAppBroadcast(Intent intent)
    {
        intent.setPackage(instance.getPackageName());
        instance.sendBroadcast(intent);
    }

    public void SetForeGroundStatus(boolean foreground)
    {
        this.foreground = foreground;
    }
}
