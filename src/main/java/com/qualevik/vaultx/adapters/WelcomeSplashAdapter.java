/*
 * Supplies a view pager with a fixed set of welcome splash pages, building each page fragment from
 * its position.
 */
package com.qualevik.vaultx.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.qualevik.vaultx.ui.fragments.WelcomeSplashFragment;

public class WelcomeSplashAdapter extends FragmentPagerAdapter {

    public WelcomeSplashAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
       return WelcomeSplashFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        // There are four pages, so positions 0 to 3 reach newInstance.
        return 4;
    }
}
