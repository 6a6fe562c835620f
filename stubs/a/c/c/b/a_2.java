// Stand-in, under the shrunk name the activity calls, for outside helpers: the package and
// WhatsApp whitelist checks, and the entry to the app store's in-app update manager.
package a.c.c.b;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import d.c.a.a.a.a.b_2;
import d.c.a.a.a.a.f;

public class a_2 {
    public final ManagerFactory f;

    public a_2(Context context) {
        f = new ManagerFactory(context);
    }

    public static a_2 a(Context context) {
        return new a_2(context.getApplicationContext());
    }

    /**
     * Hands out the update manager for the context.
     */
    public static class ManagerFactory {
        public final Context context;

        public ManagerFactory(Context context) {
            this.context = context;
        }

        public b_2 a() {
            return new f(context);
        }
    }

    /**
     * True when the package is installed.
     */
    public static boolean a(String packageName, PackageManager pm) {
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when that WhatsApp package is not installed, or when its whitelist check says the pack
     * of this app's sticker provider is added.
     */
    public static boolean a(Context context, String packId, String whatsAppPackage) {
        if (!a(whatsAppPackage, context.getPackageManager())) return true;
        Uri uri = new Uri.Builder().scheme("content").authority(whatsAppPackage + ".provider.sticker_whitelist_check")
                .appendPath("is_whitelisted")
                .appendQueryParameter("authority", context.getPackageName() + ".stickerprovider")
                .appendQueryParameter("identifier", packId).build();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            return cursor != null && cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow("result")) == 1;
        }
    }
}
