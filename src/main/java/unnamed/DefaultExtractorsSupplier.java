/*
 * Serves as a single shared ExtractorsFactory. The no-argument form returns
 * DefaultExtractors.newExtractors(), and the URI-and-map form delegates to
 * ExtractorsFactoryHelper, passing this factory along.
 */
package unnamed;

import android.net.Uri;

import java.util.Map;

public final class DefaultExtractorsSupplier implements ExtractorsFactory {
    public static final DefaultExtractorsSupplier instance = new DefaultExtractorsSupplier();

    @Override
    public final Extractor[] createExtractors() {
        return DefaultExtractors.newExtractors();
    }

    @Override
    public Extractor[] createExtractors(Uri uri, Map map) {
        return ExtractorsFactoryHelper.createExtractors(this, uri, map);
    }
}
