package unnamed;

import org.json.JSONObject;

/**
 * A product the store offers, as the store's feature file (assets store/<package>.json) lists it. The prices
 * and the purchased flag are filled in by the store (FeaturesFragment.Callback.applyPrices).
 */
public class Feature {
    /** 0 = in-app product, 1 = separate key app, 2 = subscription. */
    public int mType;
    public String mProductId;
    public String mPackageName;
    public String mTitle;
    public String mDescription;
    public boolean mOnSale;
    public int mPercentOff;
    public String mPriceReadable;
    public String mPriceOnSaleReadable;
    public boolean mPurchased;

    public static Feature fromJson(JSONObject json) {
        Feature f = new Feature();
        f.mType = json.optInt("type");
        f.mProductId = json.optString("productId", null);
        f.mPackageName = json.optString("packageName", null);
        f.mTitle = json.optString("title");
        f.mDescription = json.optString("description");
        f.mPercentOff = json.optInt("percentOff");
        f.mOnSale = f.mPercentOff > 0;
        return f;
    }
}
