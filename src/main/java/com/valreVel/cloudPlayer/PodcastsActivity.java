/*
 * Shows the podcasts screen: a two-tab pager with the subscription list and a category directory,
 * OPML import, subscription by a pasted URL, and a floating button for the downloaded, unlistened
 * episodes. Work runs through numbered messages handled in handleBillingMessage. 4097 checks for
 * zero subscriptions and asks 4098 to open the directory tab, 4100 imports a picked OPML file, and
 * 4101 gathers episode ids and then posts 4102 to show or hide the button. The shared state is
 * unlistenedIds: 4101 replaces it, while 4102, the page listener and onPlayQueueUpdated read it. A
 * content observer on the subscribed podcasts reruns 4101 whenever they change.
 */
package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.providers.NGPodcastStore;
import com.valreVel.providers.PodcastProviderUtil;
import com.google.android.material.tabs.TabLayout;
import com.rometools.opml.feed.opml.Opml;
import com.rometools.opml.feed.opml.Outline;
import com.rometools.rome.io.WireFeedInput;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import unnamed.AlertDialogFragment;
import unnamed.EpisodeQuery;
import androidx.fragment.app.FragmentPagerAdapter;
import unnamed.IoUtils;
import unnamed.ItemListAdapter;
import unnamed.PodcastBaseActivity;

public class PodcastsActivity extends PodcastBaseActivity
	implements SearchView.OnQueryTextListener
{
	public TabLayout tabLayout = null;
	public ViewPager viewPager = null;
	/**
	 * Time of the last submitted search, in epoch milliseconds. It stays 0 until a search is
	 * submitted, so hasCastSupport is true from the start.
	 */
	public long lastSearchTime = 0;

	/**
	 * Two fixed pages: position 0 is the subscription list and position 1 is the category
	 * directory. Messages 4099 and 4098 select the tabs by these indices, so reordering the pages
	 * changes what those messages open.
	 */
	static public class PodcastPagerAdapter extends FragmentPagerAdapter
	{
		public Context context = null;

		public PodcastPagerAdapter(Context context, FragmentManager fragmentManager)
		{
			super(fragmentManager);
			this.context = context;
		}

		@Override
		public int getCount()
		{
			return 2;
		}

		@Override
		public Fragment getItem(int position)
		{
			switch (position) {
				case 0: return PodcastListFragment.newInstance();
				case 1: return new CategoryListFragment();
				// getCount is 2, so the pager never asks for any other position.
				default: throw new IllegalStateException("invalid pager position");
			}
		}
		
		@Override
		public CharSequence getPageTitle(int position)
		{
			switch (position) {
				case 0: return context.getString(R.string.my_podcasts);
				case 1: return context.getString(R.string.directory);
			}
			// Any position other than 0 or 1 gets no title.
			return null;
		}
	}

	/**
	 * Lists the fixed categories from PodcastProviderUtil.getCategories. A tap opens
	 * PodcastDirectoryActivity with the category's id in the "CategoryId" extra.
	 */
	public static class CategoryListFragment extends Fragment implements CategoryAdapter.CategoryClickListener
	{
		public RecyclerView recyclerView = null;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
                    View	view = inflater.inflate(R.layout.recycler_view, container, false);
			
			// The view is kept in a field so that onViewCreated, which runs after this method, can
			// set it up.
			recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
			return view;
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{
			Context		context = recyclerView.getContext().getApplicationContext();
			
			recyclerView.setHasFixedSize(true);
			recyclerView.setLayoutManager(new LinearLayoutManager(context));

			ItemListAdapter<PodcastProviderUtil.Category, CategoryViewHolder> adapter = new CategoryAdapter(this);
			adapter.setItems(java.util.Arrays.asList(PodcastProviderUtil.getCategories()));
			recyclerView.setAdapter(adapter);
		}

		@Override
		public void onCategoryClicked(PodcastProviderUtil.Category category) {
			Activity activity = getActivity();
			// A click that arrives after the fragment has left its activity finds no activity and
			// is dropped.
			if (activity == null) {
				return;
			}
			final Intent		intent = new Intent(activity.getApplicationContext(), PodcastDirectoryActivity.class);
			intent.putExtra("CategoryId", category.categoryId);
			activity.startActivity(intent);
		}
	}

	public static class CategoryViewHolder extends RecyclerView.ViewHolder {
		public final ImageView icon;
		public final TextView title;

		public CategoryViewHolder(View itemView) {
			super(itemView);

			icon = (ImageView)itemView.findViewById(R.id.image);
			title = (TextView)itemView.findViewById(R.id.line1);
		}
	}

	public static class CategoryAdapter extends ItemListAdapter<PodcastProviderUtil.Category, CategoryViewHolder>
	{
		public interface CategoryClickListener {
			void onCategoryClicked(PodcastProviderUtil.Category category);
		}

		/**
		 * When this is null, row taps do nothing.
		 */
		public CategoryClickListener listener = null;

		public CategoryAdapter(CategoryClickListener listener) {
			super();
			this.listener = listener;
		}

		@Override
		public void onBindViewHolder(CategoryViewHolder holder, int position) {
			final PodcastProviderUtil.Category	category = getItem(position);

			holder.icon.setImageResource(category.iconRes);
			holder.title.setText(category.labelRes);
		}

		@Override
		public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple, parent, false);
			final CategoryViewHolder holder = new CategoryViewHolder(view);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						// The row is looked up when the click happens, not when the holder is
						// built, because a recycled holder shows different rows over time.
						listener.onCategoryClicked(getItem(holder.getAdapterPosition()));
					}
				}
			});
			return holder;
		}
	}

	public static class SubscribeUrlDialog extends AlertDialogFragment
	{
		@Override
		public void onPositiveClick() {
			// The cast requires the host activity to be a PodcastBaseActivity; the entered text
			// goes straight to its subscribeByUrl.
			PodcastBaseActivity	activity = (PodcastBaseActivity)getActivity();
			if (activity == null) {
				return;
			}

			activity.subscribeByUrl(getEditTextInput());
		}
	}

	/**
	 * Built as a new list on the 4101 path and then swapped in whole. volatile makes the new
	 * reference visible to readers on the main thread.
	 */
	public volatile ArrayList<Object> unlistenedIds = new ArrayList<Object>();

	/**
	 * With a null handler, onChange is called on a binder thread rather than the main thread. arg1
	 * is 1 here, so 4102 animates the button.
	 */
	public ContentObserver	episodeObserver = new ContentObserver(null) {
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			postToBackground(4101, null, 1);
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.podcasts, menu);
		return true;
	}

	/**
	 * Reads only the top-level outlines of the file; children of an outline are not visited.
	 * Outlines with an empty feed URL, or with one already in the subscribed podcasts, are
	 * skipped; every other outline is subscribed through subscribeByUrl.
	 */
	public final void importOpml(Context context, Uri opmlUri)
	{
		InputStream 	stream = null;
		try {
			stream = context.getContentResolver().openInputStream(opmlUri);
		} catch (Exception e) {
			Log.e("PodcastsActivity", "error opening opml stream", e);
			showLongResourceToast(R.string.file_open_error);
			// Returns before the reading try block, so nothing is closed when no stream was
			// opened.
			return;
		}

		InputStreamReader	reader = null;
		try {
			reader = new InputStreamReader(stream);
			// A file that parses as some other feed type fails this cast. The catch below then
			// shows the parse error toast.
			Opml			opml = (Opml)new WireFeedInput().build(reader);
			List<Outline>	outlines = opml.getOutlines();
			int				subscribedCount = 0;
			for (Outline outline : outlines) {
				String	feedUrl = outline.getXmlUrl();
				if (TextUtils.isEmpty(feedUrl)) {
					continue;
				}

				// An outline counts as already subscribed when at least one subscribed row has
				// this feed URL.
				if (EpisodeQuery.count(context,
					NGPodcastStore.Podcasts.getSubscribedPodcastsUri(),
					"FeedUrl=?", new String[] { feedUrl }) > 0) {
					Log.d("PodcastsActivity", "already subscribed to: " + feedUrl);
					continue;
				}

				subscribeByUrl(feedUrl);
				subscribedCount++;
			}
			// Only new subscriptions are counted. For example, 3 outlines with 2 already
			// subscribed and 1 empty give 0, so only the toast is shown and the tab stays as it
			// is.
			if (subscribedCount == 0) {
				showLongResourceToast(R.string.import_opml_no_new_podcasts);
				return;
			}
			// 4099 switches to tab 0 so that the new subscriptions can be seen.
			postMessageFlagged(4099, null, false);
		} catch (Exception e) {
			Log.e("PodcastsActivity", "error parsing opml stream", e);
			showLongResourceToast(R.string.import_opml_parse_error);
			return;
		} finally {
			IoUtils.closeQuietly(reader);
			IoUtils.closeQuietly(stream);
		}
	}

	/**
	 * Prefills the dialog from the clipboard. The first item that carries a URI wins; otherwise
	 * the first text item that passes webUrlValidator is used. For example, the items ["hello", a
	 * web URL] give the second one, and a clipboard with no match leaves the field empty.
	 */
	public final void showSubscribeUrlDialog()
	{
		String	clipboardUrl = null;
		ClipboardManager	clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		if (clipboard != null && clipboard.hasPrimaryClip()) {
			ClipData clipData = clipboard.getPrimaryClip();
			int			itemCount = clipData.getItemCount();
			for (int i = 0; i < itemCount; i++) {
				ClipData.Item	item = clipData.getItemAt(i);
				Uri				uri = item.getUri();
				if (uri != null) {
					clipboardUrl = uri.toString();
					break;
				}

				CharSequence	itemText = item.getText();
				if (itemText == null) {
					continue;
				}

				String	possibleUrl = itemText.toString();
				if (AlertDialogFragment.webUrlValidator.validate(possibleUrl)) {
					clipboardUrl = possibleUrl;
					break;
				}
			}
		}

		// The dialog uses the same validator as the clipboard scan, so any prefilled text already
		// passes it.
		AlertDialogFragment dialogFragment = new SubscribeUrlDialog();
		dialogFragment.setTitleId(R.string.subscribe_url_title)
			.setCustomView(R.layout.dialog_edittext)
			.setPositiveButtonTextId(R.string.subscribe)
			.setNegativeButtonTextId(R.string.cancel)
			.setTextValidator(AlertDialogFragment.webUrlValidator);
		if (clipboardUrl != null) {
			dialogFragment.setEditText(clipboardUrl);
		}
		dialogFragment.show(getSupportFragmentManager(), "SubscribeUrlDialog");
	}

	@Override
	public boolean handleBillingMessage(Message message)
	{
		Context	applicationContext = getApplicationContext();

		// Messages handled here return true; all others go to the superclass.
		switch (message.what) {
			case 4097:
				// Open the directory tab when there are no subscriptions yet
				if (EpisodeQuery.count(applicationContext,
					NGPodcastStore.Podcasts.getSubscribedPodcastsUri(), null, null) == 0) {
					postMessageFlagged(4098, null, false);
				}
				break;

			case 4099: {
				// Tab 0 is the subscription list.
				viewPager.setCurrentItem(0);
				break;
			}
			case 4098: {
				viewPager.setCurrentItem(1);
				break;
			}
			case 4100: {
				// The OPML URI comes from onActivityResult, which posts it as the message object.
				Uri	opmlUri = (Uri)message.obj;
				importOpml(applicationContext, opmlUri);
				break;
			}
			case 4101: {
				// Collect the downloaded, unlistened episodes of all subscribed podcasts
				final ArrayList<Object> ids = new ArrayList<Object>();

				// Podcasts are sorted by title, ignoring case, and each one's episodes follow that
				// podcast's saved sort order. For example, podcast A with episodes 5 and 3 and
				// podcast B with episode 7 give [5, 3, 7].
				final ArrayList<Long> podcasts = EpisodeQuery.queryIds(applicationContext,
					NGPodcastStore.Podcasts.getSubscribedPodcastsUri(),
					"_id",
                    "UnlistenedDownloadedCount> 0",
					null, "FullTitle COLLATE NOCASE");
				if (podcasts != null && podcasts.size() > 0) {
					for (Long id : podcasts) {
						final String	sortOrder = PodcastEpisodesFragment.loadSortOrder(applicationContext, id);
						final ArrayList<Long> episodes = EpisodeQuery.queryIds(applicationContext, 
							NGPodcastStore.Episodes.getPodcastEpisodesUri(id),
                            "_id",
                            "(Location IS NOT NULL) AND (Unlistened=1)",
							null, sortOrder);
						if (episodes != null && episodes.size() > 0) {
							ids.addAll(episodes);
						}
					}
				}
				unlistenedIds = ids;

				// arg1 is passed through. When it is 1 (the observer), 4102 uses the animated show
				// and hide; any other value sets the visibility directly.
				postToMain(4102, null, message.arg1);
				break;
			}
			case 4102: {
				if (message.arg1 == 1) {
					if (unlistenedIds.size() == 0) {
						fab.hide();
					} else {
						fab.show();
					}
				} else {
					fab.setVisibility(unlistenedIds.size() == 0 ? View.GONE : View.VISIBLE);
				}
				break;
			}
			default:
                return super.handleBillingMessage(message);
		}
		return true;
    }
	 
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Context	applicationContext = getApplicationContext();
		
		tabLayout = (TabLayout)findViewById(R.id.appbar_tabs);
		viewPager = (ViewPager)findViewById(R.id.main_pager);
		
		tabLayout.setupWithViewPager(viewPager);

		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// With no unlistened episodes, nothing changes here and the button stays as 4102
				// left it. Otherwise the button shows only on the subscription tab.
				if (unlistenedIds.size() == 0) {
					return;
				}
				if (position == 0) {
					fab.show();
				} else {
					fab.hide();
				}
			}
		});

		PodcastPagerAdapter	pagerAdapter = new PodcastPagerAdapter(applicationContext, getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		// The first-run check and the first episode scan run in the background before the observer
		// is registered.
		postToBackground(4097);
		postToBackground(4101);

		getContentResolver().registerContentObserver(
			NGPodcastStore.Podcasts.getSubscribedPodcastsUri(), false, episodeObserver);
    }

	@Override
	public void onDestroy()
	{
		// Matches the registration in onCreate, so the observer stops calling postToBackground
		// once the activity is gone.
		getContentResolver().unregisterContentObserver(episodeObserver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case R.id.menu_import_opml:
			{
				Intent	intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				// Request code 8394 is matched in onActivityResult. Any MIME type can be picked; a
				// file that is not OPML fails later in importOpml with the parse error toast.
				startActivityForResult(intent, 8394);
				return true;
			}
			case R.id.menu_subscribe_url:
			{
				showSubscribeUrlDialog();
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			case 8394: {
				if (resultCode != RESULT_OK){
					return;
				}

				final Uri	opmlUri = data.getData();
				if (opmlUri == null) {
					Log.e("PodcastsActivity", "opml pick returned null uri");
					return;
				}

				// The import itself runs in the 4100 handler.
				postMessageFlagged(4100, opmlUri, true);
				break;
			}
			default: {
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}

	@Override
	public int getTitleResId()
	{
		return R.string.podcasts;
	}

	@Override
	public int getLayoutResId()
	{
		return R.layout.activity_podcasts;
	}
	
	@Override
	public int getDefaultNavIndex()
	{
		return R.id.nav_podcasts;
	}

	@Override
	public boolean onQueryTextSubmit(String s)
	{
		// The search time is recorded first. For example, hasCastSupport 1500 ms later gives 1500
		// > 2000, which is false; 2500 ms later it is true again.
		lastSearchTime = System.currentTimeMillis();
		
		super.onQueryTextSubmit(s);
		final Context			context = getApplicationContext();
		final Intent			intent = new Intent(context, PodcastDirectoryActivity.class);
		intent.putExtra("SearchQuery", s);
		startActivity(intent);
		return true;
	}

	@Override
	public boolean hasCastSupport()
	{
		// Off for two seconds after a search was submitted
		return ((System.currentTimeMillis() - lastSearchTime) > 2000);
	}

	@Override
	public void onPlayQueueUpdated()
	{
		// With an empty list, no queue is built.
		if (unlistenedIds.size() == 0) {
			return;
		}

		// The queue starts at index 0, the first podcast's first episode in the 4101 ordering.
		ArrayPlayQueue playQueue = new ArrayPlayQueue(unlistenedIds, 0, NGPodcastStore.Domain.class);
		playQueueWhenReady(playQueue, true);
    }

	@Override
	public void onResume()
	{
		super.onResume();

		collapseSearchView();
	}
}
