/*
 * Abstract provider that a subclass feeds through getStickerPacks. onCreate must run first,
 * because it fills the shared authority and UriMatcher that query, openFile and getType consult.
 * query builds in-memory MatrixCursors from the pack list, openFile serves only files that a pack
 * names, and the write operations throw.
 */
package app.sticker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Answers WhatsApp's queries for the packs of getStickerPacks(): metadata, metadata/ID,
 * stickers/ID and stickers_asset/ID/FILE, whose files are read from the app's files dir.
 */
public abstract class StickerContentProvider extends ContentProvider {
    /**
     * Codes that matcher returns. A URI matching none of them yields UriMatcher.NO_MATCH (-1),
     * which ends in the unknown-URI branches of query and getType.
     */
    public static final int METADATA = 1, METADATA_PACK = 2, STICKERS = 3, STICKERS_ASSET = 4;
    public List<StickerPack> stickerPacks;
    public final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    public String authority;

    /**
     * findPack and query call this on each lookup rather than caching the result, so the subclass
     * decides whether the list can change between calls.
     */
    public abstract List<StickerPack> getStickerPacks();

    @Override
    public boolean onCreate() {
        // The authority comes from the package name: package a.b gives a.b.stickerprovider.
        // getType reuses the same string inside its MIME types.
        authority = getContext().getPackageName() + ".stickerprovider";
        matcher.addURI(authority, "metadata", METADATA);
        // Each * matches exactly one path segment. So stickers_asset/1/1.webp matches
        // STICKERS_ASSET, while stickers_asset/1 matches nothing.
        matcher.addURI(authority, "metadata/*", METADATA_PACK);
        matcher.addURI(authority, "stickers/*", STICKERS);
        matcher.addURI(authority, "stickers_asset/*/*", STICKERS_ASSET);
        return true;
    }

    /**
     * Linear scan for an exact identifier, returning the first match. It returns null when nothing
     * matches, and callers then give an empty cursor or a missing file.
     */
    public StickerPack findPack(String identifier) {
        for (StickerPack pack : getStickerPacks())
            if (pack.identifier.equals(identifier)) return pack;
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = matcher.match(uri);
        // For an unknown pack ID, the cursor still comes back with its two columns and no rows.
        if (match == STICKERS) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_emoji"});
            StickerPack pack = findPack(uri.getLastPathSegment());
            // Emojis are joined with commas, so [a, b] becomes "a,b" and an empty list gives an
            // empty string.
            if (pack != null)
                for (Sticker sticker : pack.stickers)
                    cursor.addRow(new Object[]{sticker.imageFileName, TextUtils.join(",", sticker.emojis)});
            return cursor;
        }
        // Any URI that is neither stickers nor metadata is rejected here, including stickers_asset
        // URIs.
        if (match != METADATA && match != METADATA_PACK)
            throw new IllegalArgumentException("Unknown URI: " + uri);
        MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_pack_identifier", "sticker_pack_name",
                "sticker_pack_publisher", "sticker_pack_icon", "android_play_store_link", "ios_app_download_link",
                "sticker_pack_publisher_email", "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
                "sticker_pack_license_agreement_website", "image_data_version", "whatsapp_will_not_cache_stickers"});
        // metadata lists every pack. metadata/ID keeps only the pack whose identifier equals the
        // last segment, so an unknown ID yields an empty cursor. Row values follow the column
        // order above: the iOS link is always empty and the cache flag is sent as 1 or 0.
        for (StickerPack pack : getStickerPacks())
            if (match == METADATA || pack.identifier.equals(uri.getLastPathSegment()))
                cursor.addRow(new Object[]{pack.identifier, pack.name, pack.publisher, pack.trayImageFile,
                        pack.playStoreLink, "", pack.publisherEmail, pack.publisherWebsite, pack.privacyPolicyWebsite,
                        pack.licenseAgreementWebsite, pack.imageDataVersion, pack.avoidCache ? 1 : 0});
        return cursor;
    }

    /**
     * Opens a file that the pack lists, its tray image or one of its stickers, from the files dir.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // Only stickers_asset URIs get a pack, with segment 1 as the pack ID, as in
        // stickers_asset/ID/FILE. Any other URI leaves pack null, so the check below fails.
        StickerPack pack = matcher.match(uri) == STICKERS_ASSET ? findPack(segments.get(1)) : null;
        String name = uri.getLastPathSegment();
        // A name is served only if it equals the tray image or some sticker's file name. The loop
        // ORs into listed, so a later non-match never clears an earlier match.
        boolean listed = pack != null && name.equals(pack.trayImageFile);
        if (pack != null)
            for (Sticker sticker : pack.stickers)
                listed |= name.equals(sticker.imageFileName);
        if (!listed) throw new FileNotFoundException("No such sticker asset: " + uri);
        // The file is read from the files dir, not the cache dir used by ImageProvider, and it
        // opens read-only whatever mode is asked.
        return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), name), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        switch (matcher.match(uri)) {
            case METADATA:
                return "vnd.android.cursor.dir/vnd." + authority + ".metadata";
            case METADATA_PACK:
                return "vnd.android.cursor.item/vnd." + authority + ".metadata";
            case STICKERS:
                return "vnd.android.cursor.dir/vnd." + authority + ".stickers";
            case STICKERS_ASSET:
                // The asset type goes by suffix: .png gives image/png, and any other name gives
                // image/webp.
                return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "image/webp";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }
}
