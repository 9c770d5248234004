/* Stand-in for the ad SDK's error codes (the SDK is served by no registry). */
package mobi.oneway.sdk;

public enum OnewaySdkError {
    INITIALIZE_FAILED
}
