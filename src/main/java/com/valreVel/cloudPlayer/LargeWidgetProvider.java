package com.valreVel.cloudPlayer;

import com.valreVel.androidPlayerPro.R;

/**
 * Supplies the large widget layout; all other behaviour comes from BaseWidgetProvider.
 */
public class LargeWidgetProvider extends BaseWidgetProvider
{
	@Override
	public int getLayoutId()
	{
		return R.layout.large_widget;
	}
}
