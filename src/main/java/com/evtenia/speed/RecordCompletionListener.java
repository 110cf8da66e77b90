/*
 * Turns the end of a response stream into the final report of its Request2. Each path sets the end
 * reason and then hands the request to the interceptor, and a failure also logs the exception.
 */
package com.evtenia.speed;

/**
 * Completes a tracked request when its response stream ends, and reports it.
 */
class RecordCompletionListener {
    final EvteNiaInterceptor interceptor;
    final Request2 request2;

    RecordCompletionListener(EvteNiaInterceptor interceptor, Request2 request2) {
        this.interceptor = interceptor;
        this.request2 = request2;
    }

    void onComplete() {
        request2.endReason = EndReason.kPZEnded;
        interceptor.reportRequest(request2);
    }

    void onFailure(Exception e) {
        PzLog.debug("libpz", "response stream failed", e);
        request2.endReason = EndReason.kPZFailed;
        request2.retries = ErrorKind.kPZErrorInputStreamProgress.ordinal();
        interceptor.reportRequest(request2);
    }
}
