package com.oblezo.miniphone;

/**
 * The client side of a subscription (our SUBSCRIBE to another party); SubscriptionCallbacks report
 * on it.
 */
public class SubscriptionClient {
}
