package com.evlaria.home;

/**
 * Firmware update of the outdated bolts, opened from the home screen's update banner and dialogs
 * (request code 5). Its screen comes with the home screen's firmware job.
 */
public class ParallelOtaActivity extends BaseActivity {
}
