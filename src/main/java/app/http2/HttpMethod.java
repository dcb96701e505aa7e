/*
 * Lists five HTTP request methods as enum constants.
 */
package app.http2;

public enum HttpMethod {
    POST, GET, PUT, DELETE, PATCH
}
