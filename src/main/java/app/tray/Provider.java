/*
 * Builds a list of thirteen sticker packs on first request and caches it in the inherited
 * stickerPacks field. Pack 0 holds thirty daily stickers starting five days before today; packs
 * 1–12 each hold thirty days from the start of one month of the current year. Each sticker's file
 * name comes from its date, each pack's store link from the app's package name, and totalSize is
 * summed from the stickers.
 */
package app.tray;

import app.sticker.Sticker;
import app.sticker.StickerContentProvider;
import app.sticker.StickerPack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Provider extends StickerContentProvider {
    @Override
    public List<StickerPack> getStickerPacks() {
        // Built once; later calls return the same list.
        if(stickerPacks == null) {
            stickerPacks = new ArrayList<>();
            String url = new StringBuilder("https://play.google.com/store/apps/details?id=").append(getContext().getPackageName()).toString();

            for (int i = 0; i <= 12; i++) {
                // Pack 0 has no suffix; pack i uses Months.months[i - 1].
                String name_ = i == 0 ? "" : new StringBuilder(" - ").append(Months.months[i - 1]).toString();
                StickerPack stickerPack = new StickerPack("" + i, new StringBuilder("Strila Prabhupada Quotes").append(name_).toString(), "Sticker Studio", "tray_" + i + ".png", "","https://sticker-studio.example/", "", "", "1", true);
                stickerPack.playStoreLink = url;

                List<Sticker> stickers = new ArrayList<>();

                Calendar cal = Calendar.getInstance();

                // One empty list per pack, shared by all thirty of its stickers.
                ArrayList<String> emojis = new ArrayList<>();
                if (i == 0)
                    cal.add(Calendar.DAY_OF_YEAR, -5);
                else {
                    // Calendar months are zero-based, so i = 1 selects January; starting on the
                    // 2nd lets thirty stickers end on the 31st.
                    cal.set(Calendar.MONTH, i - 1);
                    // 31-day months start on the 2nd once past the 14th
                    if ( i > 7 ? i % 2 == 0 : i % 2 == 1)
                        if (cal.get(Calendar.DATE) > 14)
                            cal.set(Calendar.DATE, 2);
                        else
                            cal.set(Calendar.DATE, 1);
                    else
                        cal.set(Calendar.DATE, 1);
                }

                // Thirty days from the 1st of a shorter month run into the next one, e.g. February
                // 1 in a common year ends at March 2.
                for (int j = 0; j < 30; j++) {
                    // The month name is English whatever the device locale, e.g. "January_05.webp".
                    String stkr = new SimpleDateFormat("MMMM_dd", Locale.ENGLISH).format(cal.getTime()) + ".webp";
                    Sticker s = new Sticker(stkr, emojis);
                    stickers.add(s);
                    cal.add(Calendar.DAY_OF_YEAR, 1);
                }

                stickerPack.stickers = stickers;

                // Reset before summing, so the total holds only these stickers' sizes.
                stickerPack.totalSize = 0;
                for (Sticker e: stickers)
                    stickerPack.totalSize += e.size;

                stickerPacks.add(stickerPack);
            }
        }
        return stickerPacks;
    }
}
