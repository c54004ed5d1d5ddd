// Stand-in for the platform's interface of the same name (empty here).
package net.syralia.util;

public interface PropertyConstants {
}
