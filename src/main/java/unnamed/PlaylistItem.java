package unnamed;

import java.util.Objects;

/** One playlist entry: s is the media signature, f its file name. Equal when both are. */
public class PlaylistItem {
    public String s;
    public String f;

    public PlaylistItem() {
    }

    public PlaylistItem(String s, String f) {
        this.s = s;
        this.f = f;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlaylistItem && Objects.equals(s, ((PlaylistItem) o).s) && Objects.equals(f, ((PlaylistItem) o).f);
    }

    @Override
    public int hashCode() {
        return Objects.hash(s, f);
    }
}
