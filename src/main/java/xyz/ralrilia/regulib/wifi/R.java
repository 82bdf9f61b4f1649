package xyz.ralrilia.regulib.wifi;

/**
 * Resource class of the library; it declares no resources.
 */
public final class R {
    /**
     * Private constructor to prevent instantiation.
     */
    private R() {
    }
}
