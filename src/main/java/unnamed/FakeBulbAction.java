/*
 * Debug action that creates a Bulb with a random UUID serial and asks the server to link it. On
 * success it saves the bulb with the returned server ID, reports the result, and posts a
 * BulbSelection on AppBus. A progress spinner covers the request and is dismissed on both response
 * and error. Context, callback and bulb are held in fields because the listener needs them later;
 * each run overwrites them.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.VolleyError;
import com.evlaria.home.R;
import com.evlaria.home.models.Bulb;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FakeBulbAction implements DebugAction {
  private Context context;
  DebugAction.ResultCallback resultCallback;
  Bulb bulb;
  @Override
  public void runAction(final Context context, final DebugAction.ResultCallback resultCallback) {
    this.resultCallback = resultCallback;
    this.context = context;

    new AsyncTask<Context, Void, Void>() {
      @Override
      protected Void doInBackground(Context... params) {
        bulb = new Bulb();
        bulb.setName("fake bulb");
        bulb.setSerialNumber(UUID.randomUUID().toString());
        bulb.setStatus(0);
        bulb.setNew(true);

        List<Bulb> bulbs = new ArrayList<Bulb>();
        bulbs.add(bulb);
        ApiRequests.home.batchLinkBulbs(bulbs, bulbRequestListener);
        return null;
      }
    }.execute(context);

    // The cast means runAction needs an Activity as its context.
    Alerts.showProgressResource((Activity) context, R.string.loading);
  }

  Callback<BulbRequest> bulbRequestListener = new Callback<BulbRequest>() {
    @Override
    public void onResponse(BulbRequest response) {
      handleResponse(response);
    }

    public void handleResponse(BulbRequest response) {
      List<String> bulbIds = response.idList;
      // Exactly one bulb was sent, so the first returned ID is taken as its server ID.
      bulb.setServerId(bulbIds.get(0));

      DatabaseManager.getInstance().save(bulb);
      resultCallback.onResult(true, String.format("Fake bulb %s, server id is:%s", bulb.getSerialNumber(), bulb.getServerId()));

      AppBus.INSTANCE.post(new BulbSelection(bulb, false));

      Alerts.dismissProgress((Activity) context);
    }

    @Override
    public void onErrorResponse(VolleyError e) {
      // Expects the error delivered here to be an ApiError carrying errorMessage.
      ApiError error = (ApiError) e;
      resultCallback.onResult(false, String.format("Fake bulb is created failed, reason:%s", error.errorMessage.getMessage()));
      Alerts.dismissProgress((Activity) context);
    }
  };

  @Override
  public String getLabel() {
    return "Add fake bulb";
  }
}
