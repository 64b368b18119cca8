package catalog;

import java.util.List;

/**
 * One catalog category: its title ("n"), quote ("q"), file name of its image and video ("i") and
 * its wallpaper names ("l").
 */
public class CatalogItem {
    public final String title;
    public final String quote;
    public final String fileName;
    public final List<String> wallpapers;

    /**
     * The references are stored as given; the list is shared with the caller, not copied.
     */
    public CatalogItem(String title, String quote, String fileName, List<String> wallpapers) {
        this.title = title;
        this.quote = quote;
        this.fileName = fileName;
        this.wallpapers = wallpapers;
    }
}
