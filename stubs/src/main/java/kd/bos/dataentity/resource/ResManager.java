// Stand-in for the platform's text resources: the given text with {0}, {1}... filled in.
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    /**
     * resId and project are ignored, so the given text always comes back; the platform's looks up
     * the text for the current language by them.
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        String s = text;
        for (int i = 0; s != null && args != null && i < args.length; i++) {
            s = s.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return s;
    }
}
