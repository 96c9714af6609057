// Stand-in for the platform's log factory: one line per message on stderr, "{}" filled SLF4J style.
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new StderrLog(clazz.getSimpleName());
    }

    private static final class StderrLog implements Log {

        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void write(String level, String format, Object[] args, Throwable t) {
            StringBuilder s = new StringBuilder(level).append(' ').append(Thread.currentThread().getName())
                    .append(' ').append(name).append(" - ");
            String text = String.valueOf(format);
            int used = 0;
            for (int i = text.indexOf("{}"); i >= 0 && args != null && used < args.length; i = text.indexOf("{}")) {
                s.append(text, 0, i).append(args[used++]);
                text = text.substring(i + 2);
            }
            s.append(text);
            if (t == null && args != null && args.length > used && args[args.length - 1] instanceof Throwable) {
                t = (Throwable) args[args.length - 1];
            }
            if (t != null) {
                // Only the throwable and its first stack frame are printed, on one line; the
                // platform logger writes the full stack trace.
                s.append(" | ").append(t).append(t.getStackTrace().length > 0 ? " at " + t.getStackTrace()[0] : "");
            }
            System.err.println(s.toString().replace('\n', ' '));
        }

        public void info(String msg) {
            write("INFO", msg, null, null);
        }

        public void info(String format, Object... args) {
            write("INFO", format, args, null);
        }

        public void error(String msg) {
            write("ERROR", msg, null, null);
        }

        public void error(String msg, Throwable t) {
            write("ERROR", msg, null, t);
        }

        public void error(Throwable t) {
            write("ERROR", "", null, t);
        }

        public void error(String format, Object... args) {
            write("ERROR", format, args, null);
        }
    }
}
