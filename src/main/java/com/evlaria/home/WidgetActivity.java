/*
 * Screen that turns the widget on or off and links to WidgetSettingsActivity for choosing its
 * room. The switch listener stores the flag through RoomLoadPresenter, shows or hides the widget
 * through NotificationHelper, and enables the settings link only while the switch is on. The
 * initial state comes from whether the presenter has a saved room.
 */
package com.evlaria.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import unnamed.NotificationHelper;
import unnamed.RoomLoadPresenter;

public class WidgetActivity extends BaseActivity implements View.OnClickListener
{
    private SwitchCompat widgetSwitch;
    private TextView settingsLink;
    private View switchContainer;
    private RoomLoadPresenter widgetController;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget);
        // Created with a null view; this screen uses it only to read and write the saved-room
        // flag.
        widgetController = new RoomLoadPresenter(null);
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
        switchContainer = findViewById(R.id.rl_widget_switch_container);
        switchContainer.setOnClickListener(this);
        widgetSwitch = (SwitchCompat) findViewById(R.id.widget_switch);
        settingsLink = (TextView) findViewById(R.id.widget_settings);
        settingsLink.setOnClickListener(this);
        widgetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    settingsLink.setClickable(true);
                    settingsLink.setTextColor(getResources().getColor(R.color.white));
                }
                else
                {
                    settingsLink.setClickable(false);
                    settingsLink.setTextColor(getResources().getColor(R.color.grey));
                    
                }
                widgetController.setRoomSaveEnabled(isChecked);
                // Reads the switch itself, which equals isChecked inside this callback.
                if (widgetSwitch.isChecked())
                {
                    NotificationHelper.showWidget(WidgetActivity.this);
                }
                else
                {
                    NotificationHelper.hideWidget(WidgetActivity.this);
                }
            }
        });
        // A saved room turns the switch on at startup.
        setWidgetChecked(widgetController.hasSavedRoom());
    }

    /**
     * Also styles the link directly, because setChecked fires the listener only when the state
     * changes; if the state stays the same, the listener never styles the link.
     */
    public void setWidgetChecked(boolean checked)
    {
        widgetSwitch.setChecked(checked);
        if (checked)
        {
            settingsLink.setClickable(true);
            settingsLink.setTextColor(getResources().getColor(R.color.white));
        }
        else
        {
            settingsLink.setClickable(false);
            settingsLink.setTextColor(getResources().getColor(R.color.grey));
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.widget_settings:
                startActivity(new Intent(this, WidgetSettingsActivity.class));
                break;
            case  R.id.rl_widget_switch_container:
                // Flips the switch, which runs the listener and so saves the flag and shows or
                // hides the widget.
                widgetSwitch.setChecked(!widgetSwitch.isChecked());
                break;
            default:
                break;
        }
    }
}
