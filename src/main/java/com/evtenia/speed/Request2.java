/*
 * Holds one request's URL, method and bookkeeping fields. A new request starts READY with method
 * GET and its creation time as lastTouchTime; markComplete moves it to COMPLETE.
 */
package com.evtenia.speed;

public class Request2 {
    private RequestState state;
    String url;
    String method;
    long startTime;
    EndReason endReason;
    int code;
    boolean cancelled;
    long offset;
    int retries;
    long lastTouchTime; // last time the request was created or touched
    byte flags;
    int index;

    public Request2(String url)
    {
        this.url=url;
        this.method="GET";
        this.state=RequestState.READY;
        lastTouchTime=System.currentTimeMillis();
    }

    public void touch() {
        this.lastTouchTime=System.currentTimeMillis();
    }

    public void setMethod(String method)
    {
        this.method=method;
    }

    public boolean isComplete() { return state==RequestState.COMPLETE; }

    public void markStarted() {
        // A zero startTime means the request has not started, so only the first call records the
        // time.
        if (this.startTime==0) {
            this.startTime = System.currentTimeMillis();
        }
    }

    public boolean isGet() {
        // The comparison ignores case, so "get" also counts as GET.
        return this.method.equalsIgnoreCase("GET");
    }
    public void markComplete() {
        this.state = RequestState.COMPLETE;
    }

}
