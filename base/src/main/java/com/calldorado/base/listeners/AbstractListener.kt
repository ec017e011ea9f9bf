/*
 * An empty base type that the listener classes extend, BannerListener among them.
 */
package com.calldorado.base.listeners

abstract class AbstractListener
