package com.evtenia.speed;

/**
 * HTTP request methods
 */
public enum HttpMethod {
    /**
     * Get method
     */
    REQUEST_METHOD_GET,
    /**
     * Post method
     */
    REQUEST_METHOD_POST,
    /**
     * Put method
     */
    REQUEST_METHOD_PUT,
    /**
     * Head method
     */
    REQUEST_METHOD_HEAD,
    /**
     * Delete method
     */
   REQUEST_METHOD_DELETE;
}
