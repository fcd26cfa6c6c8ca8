// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit;

/**
 * Only GREEN exists; unlike Bukkit, the hex code x is neither translated nor stripped.
 */
public enum ChatColor {
    GREEN('a');

    public static final char COLOR_CHAR = '\u00A7';
    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override public String toString() { return new String(new char[] {COLOR_CHAR, code}); }

    public static String translateAlternateColorCodes(char alternate, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++)
            if (chars[i] == alternate && "0123456789AaBbCcDdEeFfKkLlMmNnOoRr".indexOf(chars[i + 1]) >= 0) { chars[i] = COLOR_CHAR; chars[i + 1] = Character.toLowerCase(chars[i + 1]); }
        return new String(chars);
    }

    public static String stripColor(String text) { return text == null ? null : text.replaceAll(COLOR_CHAR + "[0-9a-fk-orA-FK-OR]", ""); }
}
