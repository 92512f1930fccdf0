/*
 * Holds request parameters passed to the constructor and answers RequestParams queries from them.
 * The constructor splits the incoming string list into plain items, which hasTypeThree and
 * hasTypeSix search, and custom boolean entries, which go into a map. buildOptions turns the
 * optional RequestConfig into RequestOptions and picks which fields to copy by the config's
 * version.
 */
package unnamed;

import android.location.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RequestParamsImpl implements RequestParams {

    public final Date date;
    public final int precision;
    public final Set tags;
    public final Location location;
    public final boolean enabled;
    public final int priority;
    public final RequestConfig settings;
    public final List items;
    public final Map customValues;
    public final boolean legacy;
    public final String label;

    /**
     * Objects and collections given here are stored as passed, not copied.
     */
    public RequestParamsImpl(Date date, int precision, Set tags, Location location, boolean enabled, int priority, RequestConfig settings, List value, boolean legacy, int reserved, String label) {

        this.date = date;
        this.precision = precision;
        this.tags = tags;
        this.location = location;
        this.enabled = enabled;
        this.priority = priority;
        this.settings = settings;
        this.legacy = legacy;
        this.label = label;

        // Both collections are created even when value is null, so the getters and type checks
        // never see null here.
        items = new ArrayList();
        customValues = new HashMap();
        if (value != null) {
            // "custom:<key>:true|false" entries go to the custom map, all others are kept as items
            for (Object entry : value) {
                // Each entry is cast to String, so a non-String element throws ClassCastException
                // and a null one throws NullPointerException at startsWith.
                String metricID = (String) entry;
                // Entries with the custom prefix never become items, even when they are dropped
                // below.
                if (metricID.startsWith("custom:")) {
                    // Limit 3 keeps any further colons in the value part: "custom:k:true" gives
                    // [custom, k, true] and stores k as TRUE, while "custom:k" has only two parts
                    // and is dropped. Values other than exactly true or false are dropped too, and
                    // a repeated key keeps its last value.
                    String[] split = metricID.split(":", 3);
                    if (split.length == 3) {
                        String trimmedValue = split[2];
                        if ("true".equals(trimmedValue)) {
                            customValues.put(split[1], Boolean.TRUE);
                        } else if ("false".equals(trimmedValue)) {
                            customValues.put(split[1], Boolean.FALSE);
                        }
                    }
                } else {
                    items.add(metricID);
                }
            }
        }
    }

    @Override
    public final RequestHelper getHelper() {
        return RequestConfig.toHelper(settings);
    }

    @Override
    public final Set<String> getTags() {
        return tags;
    }

    @Override
    public final int getPriority() {
        return priority;
    }

    @Override
    public final boolean hasTypeThree() {
        // Matches only the exact item string "3", so entries such as "03" or " 3" do not count.
        if (items.contains("3")) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean hasTypeSix() {
        if (items.contains("6")) {
            return true;
        }
        return false;
    }

    @Override
    @Deprecated
    public final boolean getLegacy() {
        return legacy;
    }

    @Override
    @Deprecated
    public final Date getDate() {
        return date;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final RequestOptions buildOptions() {
        RequestOptions operation;
        RequestConfig requestSettings = settings;
        RequestOptions.Builder builder = new RequestOptions.Builder();
        // With no settings, the builder's defaults are used unchanged.
        if (requestSettings == null) {
            operation = builder.build();
        } else {
            // higher versions carry all the fields of the lower ones
            switch (requestSettings.version) {
                // Version 4 copies width, height, encoder and quality; 3 copies encoder and
                // quality; 2 only quality; any other version copies none of these. For example,
                // version 3 with a null encoder sets only quality.
                case 4: {
                    builder.setWidth(requestSettings.widthValue);
                    builder.setHeight(requestSettings.heightValue);
                }
                // fall through
                case 3: {
                    Encoder encoder = requestSettings.encoder;
                    if (encoder != null) {
                        // A null encoder is skipped rather than wrapped.
                        builder.setEncoder(new EncoderWrapper(encoder));
                    }
                }
                // fall through
                case 2: {
                    builder.setQuality(requestSettings.quality);
                    break;
                }
                default: {
                    break;
                }
            }
            // Ratio, timeout and retries are copied for every non-null settings object, whatever
            // its version.
            builder.setRatio(requestSettings.ratio);
            builder.setTimeout(requestSettings.timeout);
            builder.setRetries(requestSettings.retries);
            operation = builder.build();
        }
        return operation;
    }

    @Override
    @Deprecated
    public final int getPrecision() {
        return precision;
    }

    @Override
    public final Map getCustomValues() {
        // Returns the internal map itself, so changes made by callers show up in later calls.
        return customValues;
    }
}
