/*
 * Keeps the current list query in a shared flow and derives alphabetical section headers from its
 * sort order. applyQueryArgs starts from the last emitted query, lets the caller change it, forces
 * the downloaded-only setting, normalizes the filter, and emits only when the result differs.
 * refresh re-emits the last query unchanged. buildSectionIndex reads the first ORDER BY term of
 * that same query.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.SettingsUtils;

import androidx.lifecycle.AndroidViewModel;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public abstract class SortedListViewModel<T> extends AndroidViewModel
{
    public static final Companion Companion;
    public static final String COLLATE_SUFFIX;
    public final MutableSharedFlow<QueryArgsBuilder> queryFlow;
    
    static {
        Companion = new Companion(null);
        // API 21 and later use UNICODE collation, and older levels use NOCASE; the leading space
        // is part of the text that buildSectionIndex searches for.
        COLLATE_SUFFIX = ((Build.VERSION.SDK_INT >= 21) ? " COLLATE UNICODE" : " COLLATE NOCASE");
    }
    
    public SortedListViewModel(final Application application) {
        super(application);
        // A replay of 1 keeps only the latest query; with no extra buffer, DROP_OLDEST makes
        // tryEmit always succeed without suspending, replacing the cached value.
        this.queryFlow = SharedFlowKt.MutableSharedFlow(1, 0, BufferOverflow.DROP_OLDEST);
    }
    
    public static final String getCOLLATE_SUFFIX() {
        return COLLATE_SUFFIX;
    }
    
    public final void applyQueryArgs(final Function1<? super QueryArgsBuilder, Unit> queryUnit) {
        final Context applicationContext = ((App)this.getApplication()).getApplicationContext();
        // Null before the first emission; in that case a fresh QueryArgsBuilder is used and the
        // final comparison always emits.
        final QueryArgsBuilder queryArgsBuilder = CollectionsKt.lastOrNull(this.queryFlow.getReplayCache());
        QueryArgsBuilder copied;
        if (queryArgsBuilder != null) {
            // Every field of the last query is passed to copy, and the callback changes that
            // result while queryArgsBuilder still refers to the emitted instance for the
            // comparison below.
            copied = queryArgsBuilder.copy(queryArgsBuilder.getArtistId(), queryArgsBuilder.getAlbumId(), queryArgsBuilder.getComposerId(), queryArgsBuilder.getGenreId(), queryArgsBuilder.getFolderId(), queryArgsBuilder.getCollectionId(), queryArgsBuilder.getSourceIds(), queryArgsBuilder.getFilter(), queryArgsBuilder.getOrderBy(), queryArgsBuilder.getLocalOnly(), queryArgsBuilder.getSource());
        }
        else {
            copied = null;
        }
        QueryArgsBuilder queryArgsBuilder2;
        if (copied == null) {
            queryArgsBuilder2 = new QueryArgsBuilder();
        }
        else {
            queryArgsBuilder2 = copied;
        }
        queryUnit.invoke(queryArgsBuilder2);
        // This runs after the callback, so the setting overrides any localOnly value the callback
        // chose.
        queryArgsBuilder2.setLocalOnly(SettingsUtils.isDownloadedOnly(applicationContext));
        final String s = queryArgsBuilder2.getFilter();
        String normalizedQuery = null;
        // The filter is lowercased in the default locale and then trimmed, so "  Rock " becomes
        // "rock".
        normalizeQuery: {
            if (s != null) {
                final Locale locale = Locale.getDefault();
                final String lowerCase = s.toLowerCase(locale);
                normalizedQuery = lowerCase;
                if (lowerCase != null) {
                    normalizedQuery = StringsKt.trim((CharSequence) lowerCase).toString();
                    break normalizeQuery;
                }
            }
            else {
                normalizedQuery = null;
            }
        }
        queryArgsBuilder2.setFilter(normalizedQuery);
        final CharSequence query = queryArgsBuilder2.getFilter();
        int n;
        // An empty result, such as a filter of only spaces, is stored as null, so "" and no filter
        // count as the same query.
        if (query != null && query.length() != 0) {
            n = 0;
        }
        else {
            n = 1;
        }
        if (n != 0) {
            queryArgsBuilder2.setFilter(null);
        }
        // The comparison uses equals; an unchanged query is not emitted, so collectors see nothing
        // for a change that has no effect.
        if (!Intrinsics.areEqual(queryArgsBuilder2, queryArgsBuilder)) {
            this.queryFlow.tryEmit(queryArgsBuilder2);
        }
    }
    
    // Maps list positions to the first letter of each new section, only when the first sort column is collated.
    public final HashMap<Integer, String> buildSectionIndex(final Function1<? super String, ? extends List<String>> provider) {
        final QueryArgsBuilder currentQuery = CollectionsKt.lastOrNull(this.queryFlow.getReplayCache());
        String orderByClause;
        if (currentQuery == null) {
            orderByClause = null;
        }
        else {
            orderByClause = currentQuery.getOrderBy();
        }
        if (orderByClause == null) {
            return null;
        }
        List<String> values;
        // Example: "title COLLATE UNICODE, year" gives the first term "title COLLATE UNICODE",
        // which holds the suffix, so "title" is passed to the provider.
        final String orderBy = (String)CollectionsKt.first(StringsKt.split(orderByClause, new String[] { "," }, false, 0));
        // A first term without this API level's suffix, such as "year DESC", yields null.
        if (orderBy.indexOf(SortedListViewModel.COLLATE_SUFFIX) == -1) {
            return null;
        }
        values = provider.invoke((String)CollectionsKt.first(StringsKt.split(orderBy, new String[] { " " }, false, 0)));
        // The LinkedHashMap keeps entries in list order.
        final LinkedHashMap<Integer, String> linkedHashMap = new LinkedHashMap<Integer, String>();
        // Each non-null value is uppercased and cut to its first character, and a position is
        // added only when that letter differs from the last one stored. For example, "apple",
        // "Avocado", null, "banana" give {0="A", 3="B"}.
        for (final IndexedValue indexedValue : CollectionsKt.withIndex(values)) {
            final String value = (String)indexedValue.getValue();
            String letter = null;
            if (value != null) {
                final Locale locale = Locale.getDefault();
                letter = value.toUpperCase(locale);
            }
            if (letter == null) {
                continue;
            }
            if (letter.length() > 1) {
                letter = letter.substring(0, 1);
            }
            // Only adjacent repeats merge: a later return to an earlier letter gets a new entry,
            // and an empty string adds an entry of "".
            if (linkedHashMap.size() != 0) {
                if (Intrinsics.areEqual(CollectionsKt.last(linkedHashMap.values()), letter)) {
                    continue;
                }
            }
            linkedHashMap.put(indexedValue.getIndex(), letter);
        }
        return linkedHashMap;
    }
    
    public List<Long> getIds() {
        try {
            throw new Exception("not implemented");
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    public List<T> getItems() {
        try {
            throw new Exception("not implemented");
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    public final QueryArgsBuilder getCurrentQuery() {
        // Unlike the other readers, this throws NoSuchElementException when no query has been
        // emitted yet.
        return CollectionsKt.last(this.queryFlow.getReplayCache());
    }
    
    public final SharedFlow<QueryArgsBuilder> getQueryFlow() {
        return this.queryFlow;
    }
    
    public HashMap<Integer, String> getSectionIndex() {
        return null;
    }
    
    /**
     * Emits the same instance again without the equality check of applyQueryArgs; a SharedFlow
     * does not drop equal values, so collectors run again.
     */
    public final void refresh() {
        final QueryArgsBuilder queryArgsBuilder = CollectionsKt.lastOrNull(this.queryFlow.getReplayCache());
        if (queryArgsBuilder != null) {
            this.queryFlow.tryEmit(queryArgsBuilder);
        }
    }
    
    // Rethrows a checked exception without declaring it.
    private static <E extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws E {
        throw (E)thrown;
    }
    
    public static final class Companion
    {
        public Companion() {
        }
        
        public Companion(final DefaultConstructorMarker marker) {
            this();
        }
        
        public final String getCollateSuffix() {
            return getCOLLATE_SUFFIX();
        }
    }
}
