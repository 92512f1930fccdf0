package unnamed;

/** Marks a BaseItemFragment that shows its items as a grid. */
public interface GridItemFragment {
}
