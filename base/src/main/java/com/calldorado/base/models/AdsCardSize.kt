package com.calldorado.base.models

/**
 * The room (dp) that a card needs to show any banner of a zone: 0 x 0 when none has a known size.
 */
data class AdsCardSize(val width: Int, val height: Int)
