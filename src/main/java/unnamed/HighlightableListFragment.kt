package unnamed

/** A list screen in list mode that marks the item now playing (MediaListFragment.selectItem). */
interface HighlightableListFragment
