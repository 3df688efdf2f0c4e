/*
 * Base fragment that ties persistence to the lifecycle: onResume calls restoreState, while onPause
 * and onSaveInstanceState call saveState. Subclasses override only those empty hooks plus submit
 * and reset. showLoading and hideLoading show and dismiss a shared progress message over the host
 * activity.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evlaria.home.R;

public abstract class BaseFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        restoreState();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveState();
    }

    public void restoreState() {

    }

    public void saveState() {

    }

    public void submit() {
    }

    public void reset() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        saveState();
    }

    protected void showLoading() {
        AndroidUtils.hideKeyboard(getActivity());
        Alerts.showProgressMessage(getActivity(), getResources().getString(R.string.loading));
    }

    protected void hideLoading() {
        Alerts.dismissProgress(getActivity());
    }
}
