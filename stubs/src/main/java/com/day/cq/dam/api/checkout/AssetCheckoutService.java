// Stand-in for a host API (DAM API: asset check-out), written from this project's callers.
package com.day.cq.dam.api.checkout;

public interface AssetCheckoutService {
}
