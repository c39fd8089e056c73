// Stand-in for a host API (DAM API: asset check-out), written from this project's callers.
package com.day.cq.dam.api.checkout;

import com.day.cq.dam.api.Asset;

public interface AssetCheckoutService {

    boolean isCheckedOut(Asset asset);

    boolean canCheckOut(Asset asset);

    boolean canCheckIn(Asset asset);

    void checkOut(Asset asset);

    void checkIn(Asset asset);
}
