// Stand-in for the platform's language of the current request.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    /**
     * Always zh_CN in this stub, whatever the request's language.
     */
    public static Lang get() {
        return zh_CN;
    }
}
