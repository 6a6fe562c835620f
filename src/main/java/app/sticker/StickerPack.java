/*
 * Holds one pack's metadata as StickerContentProvider reports it. The constructor sets only the
 * final fields, so playStoreLink, stickers and totalSize stay null, null and 0 until a caller
 * assigns them.
 */
package app.sticker;

import java.util.List;

public class StickerPack {
    public final String identifier, name, publisher, trayImageFile, publisherEmail, publisherWebsite,
            privacyPolicyWebsite, licenseAgreementWebsite, imageDataVersion;
    /**
     * Sent as 1 or 0 in the whatsapp_will_not_cache_stickers column.
     */
    public final boolean avoidCache;
    public String playStoreLink;
    /**
     * Must be assigned before the provider lists this pack's stickers or opens its assets, since
     * both iterate it without a null check.
     */
    public List<Sticker> stickers;
    public long totalSize;

    public StickerPack(String identifier, String name, String publisher, String trayImageFile,
                       String publisherEmail, String publisherWebsite, String privacyPolicyWebsite,
                       String licenseAgreementWebsite, String imageDataVersion, boolean avoidCache) {
        this.identifier = identifier;
        this.name = name;
        this.publisher = publisher;
        this.trayImageFile = trayImageFile;
        this.publisherEmail = publisherEmail;
        this.publisherWebsite = publisherWebsite;
        this.privacyPolicyWebsite = privacyPolicyWebsite;
        this.licenseAgreementWebsite = licenseAgreementWebsite;
        this.imageDataVersion = imageDataVersion;
        this.avoidCache = avoidCache;
    }
}
