/*
 * Checks the installed app version against a JSON file on the API server and posts the outcome on
 * AppBus as an IndexHolder. checkVersion starts a background AsyncTask that downloads and parses
 * the file. onPostExecute then runs on the main thread, clears the task reference so a later check
 * can start, and maps the result through evaluateVersion. A failed download or parse, or an
 * unparseable version string, produces index 2. Static fields capture the device's OS release,
 * model, manufacturer and SDK level once, when the class loads.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class VersionChecker
{
    // The version file sits with the API server named in the settings.
    private static final String ANDROID_VERSION_URL = AppConfig.apiServer + "app/android_version.json";

    public static String releaseVersion = null;

    public static String deviceModel = null;

    public static String manufacturer = null;

    public static int sdkVersion;

    static
    {
        releaseVersion = Build.VERSION.RELEASE;

        try
        {
            // Encodes the model name with the platform default charset and decodes it as UTF-8.
            // Java always supports UTF-8, so the "unknown" fallback only guards the declared
            // exception.
            deviceModel = new String(Build.MODEL.getBytes(), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();

            deviceModel = "unknown";
        }

        manufacturer = Build.MANUFACTURER;

        sdkVersion = Build.VERSION.SDK_INT;
    }

    private static VersionChecker instance;

    private VersionFetchTask fetchTask;

    public static VersionChecker getInstance()
    {
        if (instance == null)
        {
            synchronized (VersionChecker.class)
            {
                if (instance == null)
                {
                    instance = new VersionChecker();
                }
            }
        }

        return instance;
    }

    public void checkVersion()
    {
        // Does nothing while a fetch is in flight, because fetchTask is cleared only in
        // handleVersionResult.
        if (fetchTask == null)
        {
            fetchTask = new VersionFetchTask();

            // The thread-pool executor lets this task run alongside other AsyncTasks instead of
            // queueing behind them on the default serial executor.
            fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }

    public class VersionFetchTask extends AsyncTask<Void, Void, JSONObject>
    {

        @Override
        protected JSONObject doInBackground(Void... params)
        {
            return fetchVersionJson(params);
        }

        protected JSONObject fetchVersionJson(Void... params)
        {
            // Any failure in connecting, reading or JSON parsing is printed and leaves obj null,
            // which handleVersionResult maps to index 2.
            JSONObject obj = null;

            try
            {
                URL url = new URL(ANDROID_VERSION_URL);

                URLConnection connection = url.openConnection();

                // Asks the server to close the connection after sending the response, instead of
                // keeping it alive.
                connection.setRequestProperty("connection", "close");

                connection.connect();

                InputStream inputStream = new BufferedInputStream(connection.getInputStream());

                // 将返回示例写入到字符串中
                String jsonResponse = readStream(inputStream);

                inputStream.close();

                obj = new JSONObject(jsonResponse);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return obj;
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            handleVersionResult(result);
        }

        protected void handleVersionResult(JSONObject result)
        {
            // Clearing fetchTask first lets a later checkVersion call start a fresh fetch.
            fetchTask = null;

            IndexHolder indexHolder = new IndexHolder();

            if (result == null)
            {
                indexHolder.setIndex(2);
            }
            else
            {
                // optString returns an empty string rather than null for a missing key, and that
                // string is passed to Version.parse as it is.
                String latestVersion = result.optString("latestversion");

                String minimumVersion = result.optString("minversion");

                evaluateVersion(indexHolder, latestVersion, minimumVersion);
            }

            // The IndexHolder is posted in every case, including a failed download.
            AppBus.INSTANCE.post(indexHolder);

            super.onPostExecute(result);
        }
    }

    // 0 too low; 1 update; 2 new
    public void evaluateVersion(IndexHolder index, String latestVersion, String minimumVersion)
    {
        // A current version at or above latest gives 2; below latest but at or above minimum gives
        // 1; below minimum gives 0. An exception from parsing any of the three strings falls back
        // to 2.
        try
        {
            Version latest = Version.parse(latestVersion);

            Version minimum = Version.parse(minimumVersion);

            Version current = Version.parse(AppConfig.appVersion);

            if (current.compareTo(latest) >= 0)
            {
                index.setIndex(2);
            }
            else if (current.compareTo(minimum) >= 0)
            {
                index.setIndex(1);
            }
            else
            {
                index.setIndex(0);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            index.setIndex(2);
        }
    }

    private static String readStream(InputStream is)
    {
        // Decodes with the platform default charset through a 1024-character buffer and appends a
        // newline after every line, including the last. An IOException mid-read is printed, and
        // the text read so far is returned. The stream is closed in finally whether or not reading
        // succeeded.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 1024);

        StringBuilder sb = new StringBuilder();

        String line;

        try
        {
            while ((line = reader.readLine()) != null)
            {
                sb.append(line + "\n");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }
}
