/*
 * Gives the small widget provider the dark layout resource.
 */
package com.valreVel.cloudPlayer;

import com.valreVel.androidPlayerPro.R;

public class SmallDarkWidgetProvider extends SmallWidgetProvider
{
	@Override
	public int getLayoutId()
	{
		return R.layout.small_dark_widget;
	}
}
