package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlaria.home.R;
import com.evlaria.home.ResetPasswordActivity;

/**
 * Step 1 of the reset: the mail is sent; the link in it opens the retype step. Tapping closes the
 * screen.
 */
public class EmailSentFragment extends BaseFragment {

    public static EmailSentFragment newInstance() {
        return new EmailSentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getActivity());
        view.setText(R.string.reset_password_email_sent);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ResetPasswordActivity) getActivity()).resetStepAndFinish();
            }
        });
        return view;
    }
}
