/*
 * Gives every tracking call an empty default body, so subclasses override only the calls they
 * handle and inherit no-ops for the rest.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;

public abstract class BaseEventTracker {

    public void init(Context context){

    }
    public void logEvent(String event){

    }
    public void logEventWithParams(String event, HashMap<String,String> params){

    }
    public void setUserId(String userId){

    }
    public void pauseSession(){

    }
    public void resumeSession(){

    }

}
