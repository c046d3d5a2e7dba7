/*
 * Logging helpers over android.util.Log that print only in debug builds. Every level method
 * funnels into one private log method, which prints only when info.isDebug() and the caller's
 * forced flag are both true. The tag is built from the calling class name, and the text can carry
 * a stack trace. Depth arguments count wrapper frames, and each wrapper adds one so the lookup
 * lands on the original caller. autoLogger keeps named counters whose background thread prints
 * them with growing pauses. incLogger prints lines numbered by a running counter.
 */
package com.ixralor.goods;

import java.util.HashMap;

public class logger {



    /**
     * Wrappers that take no optional flag pass true, so their messages get a stack trace appended.
     */
    static void v (String text, boolean forced) {

        log(true, 1, android.util.Log.VERBOSE, text, forced);
    }

    static void v (boolean optional, String text, boolean forced) {

        log(optional, 1, android.util.Log.VERBOSE, text, forced);
    }


    /**
     * Writes under the fixed tag "TEST" only when both info.DEBUG and info.DEBUG_SHOW_TEST_LOG are
     * set, and ignores info.isDebug() and any forced flag.
     */
    public static void test (String text) {

        if (info.DEBUG  &&  info.DEBUG_SHOW_TEST_LOG) {

            if (null != text) android.util.Log.d("TEST", text);
            else              android.util.Log.d("TEST", "EMPY RESULT");
        }
    }

    public static void testPrintJson (String text) {

        if (info.DEBUG  &&  info.DEBUG_SHOW_TEST_LOG) {

            if (null != text) {

                separator();
                // Breaks text at every brace and bracket, including ones inside string values;
                // e.g. {"a":[1]} prints as {, "a":[, a blank line, 1, a blank line, ], } on
                // separate lines.
                android.util.Log.d("TEST", text.replace("{", "{\n").replace("}", "\n}").replace("[", "[\n\n").replace("]", "\n\n]"));
                separator();
            }
            else              android.util.Log.d("TEST", "EMPY RESULT");
        }
    }

    public static void separator () {

        if (info.DEBUG  &&  info.DEBUG_SHOW_TEST_LOG) {

            android.util.Log.d("TEST", "\n========================================================================================================\n");
        }
    }



    /**
     * depth counts extra frames between the real caller and this call, so a helper that wraps
     * logger.d passes 1 to have its own caller named.
     */
    public static void d (int depth, String text, boolean forced) {

        log(true, depth + 1, android.util.Log.DEBUG, text, forced);
    }

    public static void d (String text, boolean forced) {

        log(true, 1, android.util.Log.DEBUG, text, forced);
    }

    public static void d (boolean optional, String text, boolean forced) {

        log(optional, 1, android.util.Log.DEBUG, text, forced);
    }

    public static void d (boolean optional, String tag, String text, boolean forced) {

        log(optional, 1, android.util.Log.DEBUG, tag, text, forced);
    }

    public static void d (String tag, String text, boolean forced) {

        log(true, 1, android.util.Log.DEBUG, tag, text, forced);
    }

    public static void i (String text, boolean forced) {

        log(true, 1, android.util.Log.INFO, text, forced);
    }

    public static void i (String tag, String text, boolean forced) {

        log(true, 1, android.util.Log.INFO, tag, text, forced);
    }

    public static void i (int depth, String text, boolean forced) {

        log(true, depth + 1, android.util.Log.INFO, text, forced);
    }

    public static void i (boolean optional, String text, boolean forced) {

        log(optional, 1, android.util.Log.INFO, text, forced);
    }

    public static void w (String text, boolean forced) {

        log(true, 1, android.util.Log.WARN, text, forced);
    }

    public static void w (String tag, String text, boolean forced) {

        log(true, 1, android.util.Log.WARN, tag, text, forced);
    }

    public static void w (int depth, String text, boolean forced) {

        log(true, depth + 1, android.util.Log.WARN, text, forced);
    }

    public static void w (boolean optional, String text, boolean forced) {

        log(optional, 1, android.util.Log.WARN, text, forced);
    }

    /**
     * The two-argument error forms pass forced as true, so they print whenever info.isDebug()
     * holds.
     */
    public static void e (int depth, String text) {

        log(true, depth + 1, android.util.Log.ERROR, text, true);
    }

    public static void e (String text) {

        log(true, 1, android.util.Log.ERROR, text, true);
    }
    public static void e (String tag, String text) {

        log(true, 1, android.util.Log.ERROR, tag, text, true);
    }

    public static void e (String text, boolean forced) {

        log(true, 1, android.util.Log.ERROR, text, forced);
    }

    public static void e (boolean optional, String text, boolean forced) {

        log(optional, 1, android.util.Log.ERROR, text, forced);
    }

    public static void e (int depth, String text, boolean forced) {

        log(true, depth + 1, android.util.Log.ERROR, text, forced);
    }

    /**
     * Adds one frame for itself and uses an empty tag, so the tag is just the calling class name.
     */
    private static void log(boolean optional, int stackInc, int priority, String text, boolean forced) {

        log(optional, stackInc + 1, priority, "", text, forced);
    }

    /**
     * Worked trace: logger.d("x", true) calls log with stackInc 1, the five-argument log raises it
     * to 2, and this passes 3 to util.getCallingClassName and appendStackTrace. A stackInc of 0 or
     * less is replaced by 2.
     */
    private static void log(boolean optional, int stackInc, int priority, String tag, String text, boolean forced) {

        if (info.isDebug() && forced) {

            android.util.Log.println(priority, util.getCallingClassName(stackInc > 0 ? stackInc + 1 : 2) + tag, optional ? appendStackTrace(text, stackInc > 0 ? stackInc + 1 : 2) : text);
        }
    }

    /**
     * A depth of 0 or less becomes 3; otherwise one is added for this method's own frame.
     */
    static String appendStackTrace(String text, int depth) {

        return text + util.getStackTraceString(depth > 0 ? depth + 1 : 3);
    }


    /**
     * Named counters, each owning an optional thread that prints its value repeatedly. Any change
     * through the static methods interrupts the thread so the next print comes soon.
     */
    static class autoLogger {

        private static HashMap<String, autoLogger> loggers = new HashMap<>();
        private static Object loggersMutex = new Object();

        /**
         * Held by the thread while it sleeps and adjusts sleep.
         */
        private Object sleepMutex = new Object();

        /**
         * Back-off settings: start at 1000, multiply by 4, cap at 480000, all in the units of
         * Thread.sleep.
         */
        private int sleepDefault = 1000;
        private float sleepMult = 4;
        private int sleepMax = 480000;

        /**
         * Volatile so the printing thread sees updates from other threads; counter updates are
         * plain read-modify-write and are serialized only through loggersMutex in the static
         * methods.
         */
        private volatile int sleep = sleepDefault;
        private volatile long counter = 0;

        private String name = "";

        private t thread = null;

        private boolean run = false;

        private autoLogger(String name, int sleep, boolean run) {

            this.sleep = sleep;
            this.name = name;

            this.run = run;

            init();
        }

        private autoLogger(String name, boolean run) {

            this.name = name;

            this.run = run;

            init();
        }

        /**
         * A thread is started only when run is true; without it the counter is still kept but
         * never printed.
         */
        private void init () {

            if (run) {
                thread = new t("autoLogger: " + name);
                thread.start();
            }
        }

        private class t extends Thread {

            public t (String name) { super(name); }

            @Override
            public void run() {

                // With info.DEBUG_AUTOLOGGER off the thread ends at once and prints nothing.
                if (info.DEBUG_AUTOLOGGER) {

                    while (true) {

                        logger.d(false, String.format("[%s]: %d", name, getCounter()), true);

                        synchronized (sleepMutex) {
                            try {
                                // Calls Thread.sleep with the outer field sleep as the pause
                                // length.
                                sleep(sleep);
                            } catch (InterruptedException e) {
                                // reset() lands here: the pause returns to 1000 and the loop
                                // prints again right away.
                                sleep = sleepDefault;
                                continue;
                            }

                            // After each full pause the length grows fourfold; once a pause has
                            // reached or passed 480000 it is set to 480000 for later rounds.
                            if (sleep >= sleepMax) sleep = sleepMax;
                            else                   sleep *= sleepMult;
                        }
                    }
                }

            }
        }

        /**
         * Interrupting the thread restarts its back-off and triggers an immediate print.
         */
        private void reset () {

            if (null != thread) {

                thread.interrupt();
            }
        }

        private long getCounter () {

            return counter;
        }

        public void incCounter () {
            counter ++;
        }

        public void decCounter () {
            counter --;
        }

        /**
         * Does nothing when run is false; otherwise finds or creates the named logger and adjusts
         * it under loggersMutex.
         */
        static void incCounter (String name, boolean run) {

            if (run) {

                synchronized (loggersMutex) {
                    autoLogger.get(name, run).incCounter();
                }
            }
        }

        static void decCounter (String name, boolean run) {

            if (run) {

                synchronized (loggersMutex) {
                    autoLogger.get(name, run).decCounter();
                }
            }
        }

        static void incCounter (String name, boolean run, int delta) {

            if (run) {

                synchronized (loggersMutex) {
                    autoLogger.get(name, run).incCounter(delta);
                }
            }
        }

        static void decCounter (String name, boolean run, int delta) {

            if (run) {

                synchronized (loggersMutex) {
                    autoLogger.get(name, run).decCounter(delta);
                }
            }
        }

        public void incCounter (long delta) {
            counter += delta;
        }

        public void decCounter (long delta) {
            counter -= delta;
        }

        /**
         * run is also gated by info.DEBUG_AUTOLOGGER, so a new logger gets a thread only in that
         * mode. An existing logger keeps the run choice it was made with and is reset, which
         * restarts its printing cycle.
         */
        private static autoLogger get (String name, boolean run) {

            run = run && info.DEBUG_AUTOLOGGER;

            synchronized (loggersMutex) {

                autoLogger result = null;

                if (loggers.containsKey(name)) {

                    result = loggers.get(name);
                    result.reset();
                }
                else {

                    result = autoLogger.create(name, run);
                }

                return result;
            }
        }

        /**
         * Registers the new instance under name, replacing any entry with that name.
         */
        private static autoLogger create (String name, boolean run) {

            autoLogger newInst = new autoLogger(name, run);

            loggers.put(name, newInst);

            return newInst;
        }

        private static autoLogger create (String name, int sleep, boolean run) {

            autoLogger newInst = new autoLogger(name, sleep, run);

            loggers.put(name, newInst);

            return newInst;
        }

    }

    /**
     * Prints numbered trace lines with a stack trace. The static sc methods share one INFO-level
     * instance under s_mutex, and new instances default to ERROR.
     */
    static class incLogger {

        private static final incLogger s_incLogger = new incLogger(android.util.Log.INFO);
        private static final Object s_mutex = new Object();

        private int counter = 0;
        private int prio = android.util.Log.ERROR;

        public incLogger () {}

        public incLogger (int prio) { this.prio = prio; }

        /**
         * Each sc form adds one to the depth for its own frame before calling c on the shared
         * instance.
         */
        static void sc () {

            synchronized (s_mutex) { s_incLogger.c(1); }
        }

        static void sc (int depth) {

            synchronized (s_mutex) { s_incLogger.c(depth + 1); }
        }

        static void sc (String text) {

            synchronized (s_mutex) { s_incLogger.c(text, 1); }
        }

        static void sc (String text, int depth) {

            synchronized (s_mutex) { s_incLogger.c(text, depth + 1); }
        }

        /**
         * depthGlob gets two added, one for this frame and one for c's own.
         */
        static void sc (String text, int depth, int depthGlob) {

            synchronized (s_mutex) { s_incLogger.c(text, depth + 1, depthGlob + 2); }
        }

        void c () { c(null, 1); }

        /**
         * Uses depth for the caller frame and depth + 1 for the stack trace.
         */
        void c (int depth) { c(null, depth, depth + 1); }

        void c (String text) {

            c(text, 1);
        }

        /**
         * Prints only when info.isDebug(); the line reads "##++-> n text trace", with an empty
         * text when text is null or empty, and goes to the level in prio, falling back to error.
         */
        void c (String text, int depth) {

            if (info.isDebug()) {

                String classNameCalling = util.getCallingClassName(depth + 1);

                text = String.format("##++-> %d %s %s",
                        counter(),
                        util.isStrNotEmpty(text) ? text  : "",
                        util.getStackTraceString(depth + 1));

                switch (prio) {

                    case android.util.Log.VERBOSE : android.util.Log.v(classNameCalling, text); break;
                    case android.util.Log.DEBUG   : android.util.Log.d(classNameCalling, text); break;
                    case android.util.Log.INFO    : android.util.Log.i(classNameCalling, text); break;
                    case android.util.Log.WARN    : android.util.Log.w(classNameCalling, text); break;
                    case android.util.Log.ERROR   : android.util.Log.e(classNameCalling, text); break;
                    default                       : android.util.Log.e(classNameCalling, text);
                }
            }
        }

        void c (String text, int depth, int depth2) {

            // Index depth + 1 skips this method's own frame in the fresh Throwable's stack,
            // picking the method and class to name in the message.
            StackTraceElement ste = new Throwable().getStackTrace()[depth + 1];
            String cls = ste.getClassName();
            // Keeps only the simple class name: "com.ixralor.goods.locationManager" becomes
            // "locationManager".
            cls = cls.substring(cls.lastIndexOf(".") + 1);
            String meth = ste.getMethodName();

            text = String.format("##++-> %d %s %s() %s called from %s",
                    counter(),
                    util.isStrNotEmpty(text) ? text  : "",
                    meth,
                    cls,
                    util.getStackTraceString(depth2 + 1));

            String classNameCalling = util.getCallingClassName(depth);

            switch (prio) {

                case android.util.Log.VERBOSE : android.util.Log.v(classNameCalling, text); break;
                case android.util.Log.DEBUG   : android.util.Log.d(classNameCalling, text); break;
                case android.util.Log.INFO    : android.util.Log.i(classNameCalling, text); break;
                case android.util.Log.WARN    : android.util.Log.w(classNameCalling, text); break;
                case android.util.Log.ERROR   : android.util.Log.e(classNameCalling, text); break;
                default                       : android.util.Log.e(classNameCalling, text);
            }
        }

        void reset () { counter = 0; }

        /**
         * Post-increment, so the first line shows 0 and each call raises the count by one until
         * reset() sets it back to 0.
         */
        int counter () { return counter++; }
    }

}
