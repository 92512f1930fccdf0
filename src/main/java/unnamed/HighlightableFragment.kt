package unnamed

/** A list screen that marks the item now playing (MediaListFragment.selectItem). */
interface HighlightableFragment
