// Stand-in for the platform's interface of the same name: a handler of the remote API.
package net.syralia.appproto;

public interface Handler {

    // Name of the root element of the requests it serves
    public String getName();

    // Value of the app attribute of the requests it serves
    public String getAppName();

    public Result execute(ParameterSource params) throws BadParameterException;
}
