/*
 * Declares an empty final class in the gs.text.app package.
 */
package gs.text.app;

public final class DebugNotificationActivity$$ExternalSyntheticBackport0 {}
