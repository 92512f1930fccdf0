package unnamed;

/** Marks a BaseItemFragment that shows its items as a linear list. */
public interface ListItemFragment {
}
