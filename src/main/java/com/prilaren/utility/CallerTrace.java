/*
 * Snapshots the current thread's stack and picks the frame index to treat as the caller, computing
 * that index once and caching it in a static field shared by every capture.
 */
package com.prilaren.utility;

/**
 * Carries details of the caller
 */
class CallerTrace {

    protected static final String className = CallerTrace.class.getName();

    protected StackTraceElement[] stackTrace = null;

    protected static int callerDepth = -1;
    protected int depth = -1;

    private CallerTrace() {}

    protected static CallerTrace capture() {

            CallerTrace ct = new CallerTrace();
            ct.stackTrace = Thread.currentThread().getStackTrace();

                // The caller depth is computed once and then cached
                if (callerDepth < 0) {
                    if (ct.stackTrace != null) {
                        for (int i = 0; i < ct.stackTrace.length; i++) {

                            if (ct.stackTrace[i].getClassName().equals(className)) {
                                // The first frame of this class is capture() itself, so i + 3
                                // steps past it, e.g. a match at index 2 caches 5.
                                callerDepth = i + 3;
                                break;
                            }
                        }
                    }
                }

                // depth is -1 when the stack is missing, too short for the cached index, or no
                // frame matched.
                ct.depth = (ct.stackTrace == null || ct.stackTrace.length <= callerDepth)
                         ? -1 : callerDepth;

            return ct;
    }
}
