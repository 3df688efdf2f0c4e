/*
 * Loads the app's settings once, at class initialization: a version string from a text asset,
 * string settings from a properties asset into public static fields, and a language code from the
 * default locale. Every read goes through the context from HomeApplication, so that context must
 * exist before this class is first touched; with a null context the version stays empty and every
 * property field stays null.
 */
package unnamed;

import android.content.Context;

import com.evlaria.home.core.HomeApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Properties;

import junit.framework.Assert;

public class AppConfig {
    public static String language;
    private static String SUPPORTED_LANGUAGES = "en,ar,de,es,fr,he,it,iw,ja,ko,ms,pt,ru,th,tr,zh";

    public static String apiServer;
    public static String apiKey;
    public static String pubKey;
    public static String pubKey2;
    public static String flurryKey;
    public static String PLAY_STORE_URL = "market://details?id=com.evlaria.home";
    /**
     * Static field initializers and static blocks run in source order, so the version is read
     * before the properties block below.
     */
    public static String appVersion = readVersionName(HomeApplication.getAppContext());
    public static String awsMaAppId;
    public static String awsIdentityPoolId;
    public static String helpshiftApiKey;
    public static String helpshiftDomain;
    public static String helpshiftAppId;

    /*
        Static block
        will run once
     */

    static {
        Properties properties = loadConfigProperties(HomeApplication.getAppContext());
        apiServer = properties.getProperty("API_SERVER_V8");
        apiKey = properties.getProperty("API_KEY");
        pubKey = properties.getProperty("PUB_KEY");
        pubKey2 = properties.getProperty("PUB_KEY_2");
        flurryKey = properties.getProperty("FLURRY_KEY");
        awsMaAppId = properties.getProperty("AWS_MA_APPID");
        awsIdentityPoolId = properties.getProperty("AWS_IDENTITY_POOL_ID");
        helpshiftApiKey = properties.getProperty("HELPSHIFT_API_KEY");
        helpshiftDomain = properties.getProperty("HELPSHIFT_DOMAIN");
        helpshiftAppId = properties.getProperty("HELPSHIFT_APP_ID");

        initLanguage();
    }

    /**
     * Returns the first line of the version asset, or an empty string when the context is null or
     * that line is missing or empty.
     */
    public static String readVersionName(Context context) {
        String version = "";
        if (context != null) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("version.txt"), "UTF-8"));
                String line = reader.readLine();
                if (line != null && (!"".equals(line))) {
                    version = line;
                }
                reader.close();
            } catch (IOException e) {
                // Assert.assertTrue with false throws junit's AssertionFailedError, so an
                // unreadable asset becomes an error rather than an empty version.
                Assert.assertTrue("Cannot load version file!", false);
            }
        }
        return version;
    }

    /**
     * Keys absent from the asset come back as null from getProperty in the static block.
     */
    public static Properties loadConfigProperties(Context context) {
        Properties properties = new Properties();
        if (context != null) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("configurations_production.properties"), "UTF-8"));
                properties.load(reader);
                reader.close();
            } catch (IOException e) {
                Assert.assertTrue("Cannot load configurations file!", false);
            }
        }
        return properties;
    }

    /**
     * Searches the comma-separated list text for the code; any non-negative index counts as
     * supported.
     */
    public static boolean isSupportedLanguage(String language) {
        return SUPPORTED_LANGUAGES.indexOf(language) >= 0;
    }


    /**
     * Unsupported codes become "en", and Chinese is split by country: zh with CN gives "zh-hans",
     * zh with TW gives "zh-hant", and zh with any other country, such as HK, gives "en".
     */
    public static void initLanguage() {
        String language = Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault());
        if (!isSupportedLanguage(language)) {
            language = "en";
        } else if (language.equals("zh")) {
            String country = Locale.getDefault().getCountry().toLowerCase(Locale.getDefault());
            if (country.equals("cn")) {
                language = "zh-hans";
            } else if (country.equals("tw")) {
                language = "zh-hant";
            } else {
                language = "en";
            }
        }
        AppConfig.language = language;
    }
}
