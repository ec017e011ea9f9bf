/*
 * Handles the rewarded format. createAd() makes a MaxRewardedAd, and as a MaxRewardedAdListener
 * this loader records the reward the SDK grants and reports its amount and label to listener. For
 * example, amount 5 with label "coins" makes getReward() return "5 coins".
 */
package com.calldorado.base.providers.applovin

import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.calldorado.base.listeners.OnAdLoaderFinishedListener
import com.calldorado.base.models.AdProfileModel

class AppLovinRewardedBiddingLoader(
    context: Context,
    listener: OnAdLoaderFinishedListener,
    adProfileModel: AdProfileModel
) : AppLovinFullScreenBiddingLoader(context, listener, adProfileModel), MaxRewardedAdListener {

    private var mReward: MaxReward? = null

    override fun createAd() = MaxRewardedAd(adProfileModel.adUnit, context)

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        mReward = reward
        listener.onAdRewarded(this, reward.amount, reward.label)
    }

    /** The reward earned, as "amount label"; null until the ad has rewarded the user. */
    override fun getReward(): String? = mReward?.let { "${it.amount} ${it.label}" }
}
