/*
 * Reads a JSON array of products from a stream the host activity opens, turns each element into a
 * Feature and shows them in a ListView. Each row shows the title, the description and either the
 * sale price, the regular price or the purchased label. The host activity must implement Callback:
 * it supplies the stream, sets prices and purchase flags through applyPrices, and gets first say
 * on every tap. Features are loaded only in onViewCreated, after onCreateView has built the
 * adapter. refresh can run again later to re-price the same parsed list.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valreVel.androidPlayerPro.R;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The store's list of products: read from the feature file that the activity opens, filtered and priced by the
 * activity (Callback), one row each with its title, description and price, or "Purchased".
 */
public class FeaturesFragment extends Fragment {
    private static final String TAG = "FeaturesFragment";

    /**
     * Every use casts the activity to this interface, so a host that does not implement it throws
     * a ClassCastException.
     */
    public interface Callback {
        /**
         * The returned list, not the parsed one, is what the adapter shows, so the callback
         * decides which features appear and in what order.
         */
        ArrayList<Feature> applyPrices(ArrayList<Feature> features, boolean isDiscounts);

        /**
         * Returning null leaves the list empty; the fragment closes the stream itself through
         * try-with-resources.
         */
        InputStream openFeatureStream();

        /** Returns false when the activity does not buy this kind of product itself. */
        boolean onFeatureSelected(Feature feature);
    }

    /**
     * Parsed features in file order. The same list is handed to applyPrices on every refresh;
     * discounts is true once any parsed feature has a percentOff above zero.
     */
    private final ArrayList<Feature> features = new ArrayList<>();
    private boolean discounts;
    private ArrayAdapter<Feature> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.fragment_features, container, false);
        // Passing R.id.title lets super.getView inflate or recycle the row; the override then
        // replaces the text the base adapter put there.
        adapter = new ArrayAdapter<Feature>(inflater.getContext(), R.layout.list_item_feature, R.id.title) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Feature f = getItem(position);
                ((TextView) view.findViewById(R.id.title)).setText(f.mTitle);
                ((TextView) view.findViewById(R.id.description)).setText(f.mDescription);
                // For example, percentOff 20 makes mOnSale true, so the sale price is picked; a
                // purchased feature shows the purchased string instead of either price.
                String price = f.mOnSale ? f.mPriceOnSaleReadable : f.mPriceReadable;
                ((TextView) view.findViewById(R.id.price)).setText(f.mPurchased ? getString(R.string.purchased) : price);
                return view;
            }
        };
        list.setAdapter(adapter);
        // The tapped feature comes from the adapter, that is, from applyPrices' output.
        list.setOnItemClickListener((parent, view, position, id) -> onFeatureClick(adapter.getItem(position)));
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // loadFeatures must come first, because refresh only passes the already parsed list on.
        loadFeatures();
        refresh();
    }

    private void loadFeatures() {
        // The fragment keeps its fields when its view is rebuilt, so without this reset each new
        // view would add the features again.
        features.clear();
        discounts = false;
        try (InputStream in = ((Callback) requireActivity()).openFeatureStream()) {
            if (in == null) {
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads to the end of the stream, because JSONArray needs the whole text before it can
            // parse.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            JSONArray array = new JSONArray(out.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                Feature f = Feature.fromJson(array.getJSONObject(i));
                // A single feature on sale is enough to set the flag for the whole list.
                discounts |= f.mOnSale;
                features.add(f);
            }
        } catch (Exception e) {
            // Read, parse and I/O failures are only logged; the list keeps whatever was parsed
            // before the failure, which may be nothing.
            Log.e(TAG, "error reading features", e);
        }
    }

    /** Applies the activity's purchase rules and prices again and redraws the list. */
    public void refresh() {
        // Before onCreateView or after the fragment is detached there is nothing to fill, so the
        // call does nothing.
        if (adapter == null || getActivity() == null) {
            return;
        }
        // Clearing first makes the priced list replace the shown rows rather than add to them.
        adapter.clear();
        adapter.addAll(((Callback) getActivity()).applyPrices(features, discounts));
    }

    private void onFeatureClick(Feature feature) {
        // Taps on purchased rows do nothing. Otherwise the activity handles the tap first, and the
        // fragment acts only when the activity returns false.
        if (feature.mPurchased || ((Callback) requireActivity()).onFeatureSelected(feature)) {
            return;
        }
        // A separate key app is bought on its own store page.
        if (feature.mPackageName != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + feature.mPackageName)));
        }
    }
}
