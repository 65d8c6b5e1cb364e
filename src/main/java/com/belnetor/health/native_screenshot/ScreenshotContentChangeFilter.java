/*
 * Decides whether a MediaStore change uri should count as a new screenshot, blocking an images
 * collection notification that arrives within a time window after a notification for a specific
 * numbered image. It keeps the time of the last specific-image uri between calls, along with a
 * text reason for the latest decision, and reset clears that time.
 */
package com.belnetor.health.native_screenshot;

final class ScreenshotContentChangeFilter {
    private static final String IMAGES_MEDIA_PATH = "/images/media";

    private final long duplicateWindowMs;
    private long lastSpecificImageNotificationAt = Long.MIN_VALUE;
    private String lastDecisionReason = "not evaluated";

    ScreenshotContentChangeFilter(long duplicateWindowMs) {
        this.duplicateWindowMs = duplicateWindowMs;
    }

    boolean shouldEmit(String uri, long now) {
        if (uri == null) {
            lastDecisionReason = "allow: uri is null";
            return true;
        }
        if (isSpecificImageUri(uri)) {
            lastSpecificImageNotificationAt = now;
            lastDecisionReason = "allow: specific image uri, update lastSpecificImageNotificationAt="
                    + lastSpecificImageNotificationAt;
            return true;
        }

        // When no specific image has been seen, subtracting Long.MIN_VALUE overflows, so the
        // explicit sentinel check, not the delta, decides that case.
        long delta = now - lastSpecificImageNotificationAt;
        // Long.MIN_VALUE means no specific image notification has been seen yet
        if (isImagesCollectionUri(uri)
                && lastSpecificImageNotificationAt != Long.MIN_VALUE
                && delta < duplicateWindowMs) {
            lastDecisionReason = "block: collection uri after specific image, delta="
                    + delta
                    + ", duplicateWindowMs="
                    + duplicateWindowMs;
            return false;
        }

        lastDecisionReason = "allow: not duplicate, isCollection="
                + isImagesCollectionUri(uri)
                + ", deltaSinceSpecific="
                + delta
                + ", duplicateWindowMs="
                + duplicateWindowMs;
        return true;
    }

    void reset() {
        lastSpecificImageNotificationAt = Long.MIN_VALUE;
        lastDecisionReason = "reset";
    }

    String getLastDecisionReason() {
        return lastDecisionReason;
    }

    private boolean isImagesCollectionUri(String uri) {
        return uri.endsWith(IMAGES_MEDIA_PATH);
    }

    /**
     * True when the text after "/images/media/" is only digits: ".../images/media/42" matches,
     * while ".../images/media" and ".../images/media/42/x" do not.
     */
    private boolean isSpecificImageUri(String uri) {
        int index = uri.indexOf(IMAGES_MEDIA_PATH + "/");
        if (index < 0) {
            return false;
        }
        String suffix = uri.substring(index + IMAGES_MEDIA_PATH.length() + 1);
        if (suffix.isEmpty()) {
            return false;
        }
        for (int i = 0; i < suffix.length(); i++) {
            if (!Character.isDigit(suffix.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
