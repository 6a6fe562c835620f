/*
 * One sticker's image file name and emojis. size is the one mutable field, and the constructor
 * leaves it at zero.
 */
package app.sticker;

import java.util.List;

public class Sticker {
    public final String imageFileName;
    public final List<String> emojis;
    public long size;

    public Sticker(String imageFileName, List<String> emojis) {
        this.imageFileName = imageFileName;
        this.emojis = emojis;
    }
}
