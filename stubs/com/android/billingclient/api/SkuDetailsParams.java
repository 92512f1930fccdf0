// Stand-in for Google Play Billing (see BillingClient): what querySkuDetailsAsync asks for.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    List<String> skus;
    String type;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            params.skus = skus;
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        /**
         * An unset type or product list passes here, unlike Play Billing, which throws.
         */
        public SkuDetailsParams build() {
            return params;
        }
    }
}
