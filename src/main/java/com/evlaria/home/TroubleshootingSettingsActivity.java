/*
 * Settings screen with a switch bound to the connection-enabled flag of
 * ConnectionSettingsController and an entry into TroubleShootingActivity. The switch listener
 * writes every change to the controller, and tapping the surrounding row flips the switch and so
 * goes through the same listener.
 */
package com.evlaria.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;

import unnamed.ConnectionSettingsController;

public class TroubleshootingSettingsActivity extends BaseActivity implements View.OnClickListener
{

    private ConnectionSettingsController settings;

    private SwitchCompat notificationSwitch;

    private View notificationContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_troubleshooting_settings);
        settings = new ConnectionSettingsController();
        settings.start();
        Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        findViewById(R.id.troubleshooting_guide_enter).setOnClickListener(this);
        notificationContainer = findViewById(R.id.rl_shooting_notification_container);
        notificationContainer.setOnClickListener(this);
        notificationSwitch = (SwitchCompat) findViewById(R.id.shooting_notification_switch);
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                settings.setConnectionEnabled(isChecked);
            }
        });
        // Called after the listener is set, so if the stored value changes the switch, the
        // listener writes that same value back.
        setSwitchChecked(settings.isConnectionEnabled());
    }

    public void setSwitchChecked(boolean checked)
    {
        notificationSwitch.setChecked(checked);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.troubleshooting_guide_enter:
                Intent intent = new Intent(this, TroubleShootingActivity.class);
                startActivity(intent);
                // Slides the troubleshooting screen in from the bottom; its back handling slides
                // it out the same way.
                overridePendingTransition(R.anim.abc_slide_in_bottom, 0);
                break;
            case R.id.rl_shooting_notification_container:
                // Toggling the switch here fires its change listener, which saves the new value.
                notificationSwitch.setChecked(!notificationSwitch.isChecked());
                break;
            default:
                break;
        }
    }

}
