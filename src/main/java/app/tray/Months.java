package app.tray;

/**
 * Month names, January first; Provider titles packs 1 to 12 with them.
 */
public class Months {
    public static final String[] months = {"January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"};
}
