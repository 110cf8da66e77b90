package com.nordanix.plugins.aads;

/**
 * Preloads and shows the content of placements named by tag; each placement's status changes reach
 * the added {@link ActivityListener}s.
 */
public interface PlacementManager {
    void preload(String placement);

    void show(String placement);

    void addActivityListener(ActivityListener listener);

    void removeActivityListener(ActivityListener listener);

    interface ActivityListener {
        void onPlacementStatusChanged(StatusChange change);
    }

    enum Status {
        PRELOADED, STARTED, CLICKED, FINISHED
    }

    /**
     * A placement's new status, or the error that stopped its content (status null).
     */
    class StatusChange {
        public final PlacementManager manager;
        public final String placement;
        public final Status status;
        public final Throwable error;

        public StatusChange(PlacementManager manager, String placement, Status status) {
            this(manager, placement, status, null);
        }

        public StatusChange(PlacementManager manager, String placement, Throwable error) {
            this(manager, placement, null, error);
        }

        private StatusChange(PlacementManager manager, String placement, Status status, Throwable error) {
            this.manager = manager;
            this.placement = placement;
            this.status = status;
            this.error = error;
        }
    }
}
