package es.zensavia.transport.util;

/*
 * Stand-in for the hidden-string decoder: it decodes nothing and returns the
 * string it is given, unchanged.
 */
final class a$b {

    /**
     * Returns the same reference it receives, so null in gives null out.
     */
    static String j(String s) {
        return s;
    }
}
