// Stand-in for the platform's class of the same name: a request that a handler cannot serve.
package net.syralia.appproto;

public class BadParameterException extends Exception {

    public BadParameterException(String message) {
        super(message);
    }
}
