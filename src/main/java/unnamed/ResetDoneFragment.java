package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlaria.home.R;
import com.evlaria.home.ResetPasswordActivity;

/**
 * Step 3 of the reset: the new password is set and signs in from now on. Tapping closes the
 * screen.
 */
public class ResetDoneFragment extends BaseFragment {

    public static ResetDoneFragment newInstance() {
        return new ResetDoneFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getActivity());
        view.setText(R.string.reset_password_done);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ResetPasswordActivity) getActivity()).resetStepAndFinish();
            }
        });
        return view;
    }
}
