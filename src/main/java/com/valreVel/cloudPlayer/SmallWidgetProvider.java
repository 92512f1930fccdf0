/*
 * Returns the light small widget layout resource for the widget provider.
 */
package com.valreVel.cloudPlayer;

import com.valreVel.androidPlayerPro.R;

public class SmallWidgetProvider extends BaseWidgetProvider
{
	@Override
	public int getLayoutId()
	{
		return R.layout.small_widget;
	}
}
