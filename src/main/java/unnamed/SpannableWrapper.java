/*
 * Wraps a Spannable and forwards reads to it, copying a precomputed delegate into a plain
 * SpannableString the first time a span is set or removed. Which texts count as precomputed
 * depends on the SDK level: createCompat returns a checker that also accepts PrecomputedText from
 * API P on.
 */
package unnamed;

import android.os.Build;
import android.text.PrecomputedText;
import android.text.Spannable;
import android.text.SpannableString;

import androidx.core.text.PrecomputedTextCompat;

import java.util.stream.IntStream;

/**
 * {@code SpannableWrapper} is a {@code Spannable} that simply delegates all methods to another
 * {@code Spannable}, let you modify it.
 */
public class SpannableWrapper implements Spannable {

  public Spannable mDelegate;
  /**
   * Set by the first span change whether or not a copy was made, so the precomputed check runs
   * once per wrapper.
   */
  public boolean mCopied = false;

  public SpannableWrapper(Spannable delegate) {
    mDelegate = delegate;
  }

  public SpannableWrapper(CharSequence text) {
    // The wrapper owns a new SpannableString, so span changes never touch the given text.
    mDelegate = new SpannableString(text);
  }

  /**
   * PrecomputedText is checked only on API P and above. Older versions test for
   * PrecomputedTextCompat alone.
   */
  public static LegacySpanCompat createCompat() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? new LegacySpanCompat() : new PrecomputedCompat();
  }

  // Precomputed text cannot be modified, so it is copied before the first span change.
  public final void copyIfNeeded() {
    if (!mCopied && (createCompat().isPrecomputed(mDelegate)))
      mDelegate = new SpannableString(mDelegate);
    mCopied = true;
  }

  /**
   * After a span change this may be the copy, not the Spannable passed to the constructor.
   */
  public Spannable getDelegate() {
    return mDelegate;
  }

  @Override
  public char charAt(int index) {
    return mDelegate.charAt(index);
  }

  @Override
  public IntStream chars() {
    return SpanStreamHelper.charsOf(mDelegate);
  }

  @Override
  public IntStream codePoints() {
    return SpanStreamHelper.codePointsOf(mDelegate);
  }

  @Override
  public int getSpanEnd(Object tag) {
    return mDelegate.getSpanEnd(tag);
  }

  @Override
  public int getSpanFlags(Object tag) {
    return mDelegate.getSpanFlags(tag);
  }

  @Override
  public int getSpanStart(Object tag) {
    return mDelegate.getSpanStart(tag);
  }

  @Override
  public <T> T[] getSpans(int queryStart, int queryEnd, Class<T> kind) {
    return mDelegate.getSpans(queryStart, queryEnd, kind);
  }

  @Override
  public int length() {
    return mDelegate.length();
  }

  @Override
  public int nextSpanTransition(int start, int limit, Class kind) {
    return mDelegate.nextSpanTransition(start, limit, kind);
  }

  @Override
  public void removeSpan(Object what) {
    // Only removeSpan and setSpan call copyIfNeeded; the read methods above work on whichever
    // delegate is current.
    copyIfNeeded();
    mDelegate.removeSpan(what);
  }

  @Override
  public void setSpan(Object what, int start, int end, int flags) {
    copyIfNeeded();
    mDelegate.setSpan(what, start, end, flags);
  }

  @Override
  public CharSequence subSequence(int start, int end) {
    return mDelegate.subSequence(start, end);
  }

  @Override
  public String toString() {
    return mDelegate.toString();
  }

  public static class SpanStreamHelper {
    /**
     * Both methods simply call the CharSequence defaults on the given text.
     */
    public static IntStream charsOf(CharSequence spanned) {
      return spanned.chars();
    }

    public static IntStream codePointsOf(CharSequence spanned) {
      return spanned.codePoints();
    }
  }

  /**
   * Only a PrecomputedTextCompat counts as precomputed here.
   */
  public static class LegacySpanCompat {
    public boolean isPrecomputed(CharSequence source) {
      return source instanceof PrecomputedTextCompat;
    }
  }

  public static class PrecomputedCompat extends LegacySpanCompat {
    @Override
    public boolean isPrecomputed(CharSequence source) {
      // Falls back to the compat check, so a PrecomputedTextCompat still counts here.
      return source instanceof PrecomputedText || super.isPrecomputed(source);
    }
  }

}
