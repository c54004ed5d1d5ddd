// Stand-in for the platform's interface of the same name: a server extension.
package net.syralia.dp.api;

public interface Extension {

    public void start();
}
