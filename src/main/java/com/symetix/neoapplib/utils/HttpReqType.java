package com.symetix.neoapplib.utils;

/**
 * HTTP methods; the name is the method sent by HttpGetter.
 */
public enum HttpReqType {
    GET,
    POST
}
