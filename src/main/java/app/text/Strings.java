package app.text;

public class Strings {
    /**
     * A builder that starts with text, for appending the rest.
     */
    public static StringBuilder builder(String text) {
        return new StringBuilder(text);
    }
}
