/*
 * Page adapter for the main tabs, creating a fresh fragment for each position and tracking the
 * instances that currently exist. For a delegate user getCount reports three pages and position 2
 * is the about page. Other users get four pages: files, devices, delegate and about.
 * instantiateItem and destroyItem keep registeredFragments in step, so getRegisteredFragment
 * returns a live fragment or null.
 */
package com.qualevik.vaultx.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.qualevik.identityx.api.IXService;
import com.qualevik.vaultx.ui.fragments.DelegateFragment;

public class VaultXSectionsPagerAdapter extends FragmentStatePagerAdapter 
{
	public static final int FILE_TAB = 0;
	public static final int DEVICE_TAB = 1;
	public static final int DELEGATE_TAB = 2;
	public static final int ABOUT_TAB = 3;
	
	VaultXListFragment		vaultXListFragment;
	DeviceListFragment		deviceListFragment;
	AboutFragment			aboutFragment;
	
    /**
     * Maps page position to its current fragment; entries are added in instantiateItem and removed
     * in destroyItem.
     */
    SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

	public VaultXSectionsPagerAdapter(FragmentManager fm)
	{
		super(fm);
	}

	@Override
	public Fragment 
	getItem(int position) 
	{
		if (position == FILE_TAB)
		{
			// Each fragment gets its own position as a string argument.
			return VaultXListFragment.newInstance("0");
		}
		else if (position == DEVICE_TAB)
		{
			return DeviceListFragment.newInstance("1");
		}
		else if (position == DELEGATE_TAB)
		{
			// For delegate users this position holds the about page, because getCount stops at 3
			// and ABOUT_TAB is never reached.
			return IXService.getInstance().isDelegateUser() ? AboutFragment.newInstance("2") : DelegateFragment.newInstance("2"); 
		}
		else if (position == ABOUT_TAB)
		{
			return AboutFragment.newInstance("3");
		}
		
		// Any position outside 0 to 3 yields null.
		return null;
	}

	@Override
	public int getCount()
	{
    	return IXService.getInstance().isDelegateUser() ? 3 : 4;
	}
	
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
    	registeredFragments.remove(position);
        // The entry is removed before the superclass destroys the item, so lookups never return a
        // fragment being torn down.
        super.destroyItem(container, position, object);
    }
    
    public Fragment getRegisteredFragment(int position)
    {
        return registeredFragments.get(position);
    }

}
