/*
 * Wraps MediaDatabase.companion.uploadRatings as a no-argument Kotlin Function0 so DbCallback can
 * pass it to BackgroundRunner.run; invoke calls upload and returns Unit.
 */
package com.valreVel.db;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RatingsUploadAction extends Lambda implements Function0 {
    public final Context context;

    @Override
    public Object invoke() {
        upload();
        return Unit.INSTANCE;
    }

    public RatingsUploadAction(Context context) {
        super(0);
        this.context = context;
    }

    public final void upload() {
        MediaDatabase.companion.uploadRatings(this.context);
    }
}
