/*
 * Pairs a request with the thread that built this context, captured in the constructor. toLog
 * prints the request, its session and that thread's stack.
 */
package com.telrito.dfc.microService;

import com.telrito.common.util.ToolUtilities;

public class MsRuntimeContext {
    MicroServiceRequest req;
    Thread thread;

    public MsRuntimeContext(MicroServiceRequest req) {
        this.req = req;
        this.thread = Thread.currentThread();
    }

    public MicroServiceRequest getReq() {
        return req;
    }

    public void setReq(MicroServiceRequest req) {
        this.req = req;
    }

    public Thread getThread() {
        return thread;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }

    /**
     * The stack is read when toLog is called, not at construction. A null req fails on getSession.
     */
    public String toLog() {
        return this.req + "\nSession : " + ToolUtilities.logString(req.getSession(), false)
                + "\n=========Stack===========\n"
                + ToolUtilities.getStackInfo(thread.getStackTrace(), "");
    }
}
