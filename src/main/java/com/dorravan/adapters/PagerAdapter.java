package com.dorravan.adapters;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.dorravan.studentbook.R;

import java.util.List;

/**
 * Pages over HomeActivity's fragment list. getItem hands back the very fragments of that list, so
 * HomeActivity can read them by index.
 */
public class PagerAdapter extends FragmentPagerAdapter {

	private List<SherlockFragment> fragments;
	/**
	 * Taken from the pager on its first update, which comes before the indicator asks for titles.
	 */
	private Resources resources;

	public PagerAdapter(FragmentManager fm, List<SherlockFragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public void startUpdate(ViewGroup container) {
		resources = container.getResources();
		super.startUpdate(container);
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return resources.getStringArray(R.array.page_titles)[position];
	}
}
