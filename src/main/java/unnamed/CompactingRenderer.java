package unnamed;

import java.util.List;

import org.jdom2.Content;
import org.jdom2.Verifier;
import org.jdom2.output.support.AbstractFormattedWalker;
import org.jdom2.output.support.FormatStack;

public class CompactingRenderer extends AbstractFormattedWalker {
    public CompactingRenderer(final List<? extends Content> tokens,
            final FormatStack options, final boolean content) {
        super(tokens, options, content);
    }

    /**
     * Writes tokens off to off+len-1, collapsing each whitespace run between content into one
     * space; leading whitespace and whitespace left pending at the end are never written. Example:
     * "a", then "\n  ", then "b" gives one space between them.
     */
    @Override
    public void analyzeMultiText(MultiText out, int off, int len) {
        boolean contentEmitted = false;
        boolean pendingWhitespace = false;

        for (int i = 0; i < len; i++) {
            final Content token = get(off + i);

            switch (token.getCType()) {
                case Text: {
                    final String text = token.getValue();
                    if (Verifier.isAllXMLWhitespace(text)) {
                        // Pure whitespace. If something has already been
                        // emitted, record that a space is required (many
                        // blanks collapse to one).
                        if (contentEmitted && text.length() > 0) {
                            pendingWhitespace = true;
                        }
                        break;
                    }

                    // If something was emitted before and either whitespace
                    // is pending or this text begins with whitespace, put a
                    // single space between them.
                    if (contentEmitted && (pendingWhitespace || startsWithSpace(text))) {
                        out.appendText(Trim.NONE, " ");
                    }

                    // Emit the contents of the text token compactly.
                    out.appendText(Trim.COMPACT, text);
                    // Trailing whitespace is carried forward, so the separating space is only
                    // written if more content follows.
                    pendingWhitespace = endsWithSpace(text);
                    contentEmitted = true;
                    break;
                }
                // Same rules as Text, so whitespace collapses across Text and CDATA tokens alike;
                // only the output call differs.
                case CDATA: {
                    final String value = token.getValue();
                    if (Verifier.isAllXMLWhitespace(value)) {
                        // Pure whitespace. If something has already been
                        // emitted, record that a space is required (many
                        // blanks collapse to one).
                        if (contentEmitted && value.length() > 0) {
                            pendingWhitespace = true;
                        }
                        break;
                    }

                    // If something was emitted before and either whitespace
                    // is pending or this text begins with whitespace, put a
                    // single space between them.
                    if (contentEmitted && (pendingWhitespace || startsWithSpace(value))) {
                        out.appendText(Trim.NONE, " ");
                    }

                    // Emit the contents of the CDATA token compactly.
                    out.appendCDATA(Trim.COMPACT, value);
                    pendingWhitespace = endsWithSpace(value);
                    contentEmitted = true;
                    break;
                }
                default: {
                    // Other tokens get a space only from pending whitespace, never from their own
                    // content, and they clear the pending state.
                    if (contentEmitted && pendingWhitespace) {
                        out.appendText(Trim.NONE, " ");
                    }
                    contentEmitted = true;
                    pendingWhitespace = false;
                    out.appendRaw(token);
                }
            }
        }
    }

    /**
     * An empty string counts as not starting with whitespace.
     */
    public final boolean startsWithSpace(final String value) {
        if (value.length() > 0) {
            return Verifier.isXMLWhitespace(value.charAt(0));
        } else {
            return false;
        }
    }

    /**
     * An empty string counts as not ending with whitespace.
     */
    public final boolean endsWithSpace(final String value) {
        final int chars = value.length();
        if (chars > 0) {
            return Verifier.isXMLWhitespace(value.charAt(chars - 1));
        } else {
            return false;
        }
    }
}
