/*
 * A shared supertype that adds nothing to AdLoader; both the AppLovin and the DFP loaders extend
 * it.
 */
package com.calldorado.base.loaders

import android.content.Context
import com.calldorado.base.listeners.OnAdLoaderFinishedListener
import com.calldorado.base.models.AdProfileModel

abstract class BannerLoader(
    context: Context,
    listener: OnAdLoaderFinishedListener,
    adProfileModel: AdProfileModel
) : AdLoader(context, listener, adProfileModel)
