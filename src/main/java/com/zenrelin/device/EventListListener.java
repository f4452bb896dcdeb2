/*
 * Receives event lists from a camera and a signal when a request ends.
 */
package com.zenrelin.device;

import java.util.List;

public interface EventListListener {
    void onEventListReceived(List<DeviceEvent> events);
    void onEventListFinished();
}
