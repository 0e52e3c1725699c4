// Stand-in for the ad SDK's request failure (never thrown here: requests cannot fail without a
// service to ask).
package app.ads.sdk.core.exception;

public class RequestException extends Exception {
}
