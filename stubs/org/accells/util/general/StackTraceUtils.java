// Replacement for the maker's org.accells.util library, which no registry serves: called members only.
package org.accells.util.general;

public class StackTraceUtils {

    /**
     * The method that many frames up the current thread's stack: 0 is Thread.getStackTrace, 1 this
     * method, 2 its caller, and so on. Null past the top of the stack.
     */
    public static String getMethodNameByDepth(int depth) {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        return depth < trace.length ? trace[depth].getMethodName() : null;
    }
}
