// Stand-in for the metrica library's record (not served): one active subscription.
package com.yandex.metrica.impl.subscription

data class SubscriptionData(
    val mcc: Int?,
    val mnc: Int?,
    val isRoamingStatusOn: Boolean,
    val carrierName: String?
)
